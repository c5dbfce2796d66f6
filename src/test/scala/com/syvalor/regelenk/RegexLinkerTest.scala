/*
 * Checks RegexLinker with one word-bounded pattern whose $1 group goes into a URL template. The
 * linker is built directly and also compiled from Scala source in a temporary file, which holds
 * either a bare Map or an anonymous RegexLinkerConfig.
 */
package com.syvalor.regelenk

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

class RegexLinkerTest {
	val linker = new RegexLinker(Map("""\bTab (\d+)""".r -> "http://x/tab-$1"))

	def patternFile(source: String): File = {
		val file = File.createTempFile("patterns", ".scala")
		file.deleteOnExit()
		Files.write(file.toPath, source.getBytes("UTF-8"))
		file
	}

	@Test def loadsMapPatternFile(): Unit = {
		// The doubled backslashes stay literal in the triple-quoted string and become single ones
		// when the file's own string literals are compiled.
		val loaded = RegexLinker.loadFromPatternFile(patternFile("""Map("\\bTab (\\d+)" -> "http://x/tab-$1")"""))
		assertEquals("see http://x/tab-4", loaded.replaceAll("see Tab 4"))
	}

	@Test def loadsConfigPatternFile(): Unit = {
		val loaded = RegexLinker.loadFromPatternFile(patternFile(
			"""new com.syvalor.regelenk.RegexLinker.RegexLinkerConfig {
				|  def patterns = Map("\\bForm (\\w+)" -> "http://x/form-$1")
				|}""".stripMargin))
		assertEquals("see http://x/form-W2", loaded.replaceAll("see Form W2"))
	}

	@Test def linksText(): Unit = {
		assertEquals("a http://x/tab-1 b http://x/tab-22", linker.replaceAll("a Tab 1 b Tab 22"))
		assertEquals(Some("http://x/tab-7"), linker.parse("Tab 7"))
		// parse gives a link only when the whole input matches, so the leading "see " yields None.
		assertEquals(None, linker.parse("see Tab 7"))
		assertEquals(List(2 -> "http://x/tab-1", 10 -> "http://x/tab-22"),
			linker.findAllIn("a Tab 1 b Tab 22").toList.map { case (m, link) => m.start -> link }.sorted)
		assertTrue(linker.containsMatch("see Tab 3"))
		// "Table 3" fails because the pattern needs a space right after "Tab".
		assertFalse(linker.containsMatch("see Table 3"))
	}
}
