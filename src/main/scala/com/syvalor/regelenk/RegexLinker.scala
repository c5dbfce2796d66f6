/*
 * Loads regex-to-replacement pairs from a Scala source file that is evaluated at runtime, compiles
 * the keys, and applies them to strings. RegexLinker offers four uses of the same map: rewrite
 * every match, convert a string that matches a pattern in full, list each match with its own
 * replacement, or test whether anything matches.
 */
package com.syvalor.regelenk

import scala.swing.Dialog
import com.twitter.util.Eval
import java.io.File
import scala.util.matching.Regex

object RegexLinker {
	trait RegexLinkerConfig {
		def prompt(name: String, default: String = ""): String = Dialog.showInput(
			message = name,
			initial = default).get
		def patterns: Map[String, String]
		def genpatterns: Map[Regex, String] = patterns.map { case (regex, link) => regex.r -> link }
	}
	def loadFromPatternFile(file: File): RegexLinker = {
		// The file may hold a whole config, or only a map of patterns
		val config = try {
			new Eval().apply[RegexLinkerConfig](file)
		} catch {
			case _: Exception =>
				new RegexLinkerConfig {
					def patterns: Map[String, String] = new Eval().apply[Map[String, String]](file)
				}
		}
		new RegexLinker(config.genpatterns)
	}
}

class RegexLinker(val patterns: Map[Regex, String]) {
	/**
	 * Each pattern runs on the previous pattern's output, so map order matters and later patterns
	 * can rewrite earlier replacements.
	 */
	def replaceAll(s: String): String = patterns.foldLeft(s) {
		case (a, (regex, link)) => regex.replaceAllIn(a, link)
	}
	def parse(s: String): Option[String] = {
		patterns.foreach { case (regex, link) =>
			// The pattern must cover the whole string; the first hit in map order wins, and group
			// references such as $1 in link are filled in.
			if (s.matches(regex.pattern.pattern)) return Some(regex.replaceFirstIn(s, link))
		}
		None
	}
	def findAllIn(s: String): Map[Regex.Match, String] = patterns.flatMap { case (regex, link) =>
		regex.findAllMatchIn(s).map(res => res -> regex.replaceFirstIn(res.matched, link))
	}
	def containsMatch(s: String): Boolean = {
		patterns.foreach { case (regex, _) =>
			if (regex.findFirstIn(s).isDefined) return true
		}
		false
	}
}
