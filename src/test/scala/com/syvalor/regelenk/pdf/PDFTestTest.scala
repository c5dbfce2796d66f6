/*
 * Builds a two-page PDF of Helvetica lines, runs PDFTest.parse on it, and reloads the output. The
 * test then checks the sorted link URIs on each page and which drawn lines are filled blue. Colour
 * is read back by a PDFTextStripper with the rg operator registered, so each glyph carries the
 * fill colour current when it was shown.
 */
package com.syvalor.regelenk.pdf

import java.awt.Color
import java.io.File

import org.apache.pdfbox.pdmodel.edit.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.interactive.action.`type`.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.{PDDocument, PDPage}
import org.apache.pdfbox.util.{PDFTextStripper, TextPosition}
import org.apache.pdfbox.util.operator.SetNonStrokingRGBColor
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConversions._
import scala.collection.mutable

class PDFTestTest {
  val pages = Seq(
    Seq("See Page 3-4 and Form 1040-SR.", "Nothing to link here.", "IRS Pub. 17 explains it."),
    Seq("IRC §401(k) plans;", "Rev. Rul. 99-12"))

  def writePdf(file: File): Unit = {
    val doc = new PDDocument()
    pages.foreach { lines =>
      val page = new PDPage()
      doc.addPage(page)
      val content = new PDPageContentStream(doc, page)
      content.beginText()
      content.setFont(PDType1Font.HELVETICA, 12)
      // Text starts at (72, 700) and steps down 20 per line, so every line has its own Y value,
      // which later groups glyphs back into lines.
      content.moveTextPositionByAmount(72, 700)
      lines.foreach { line =>
        content.drawString(line)
        content.moveTextPositionByAmount(0, -20)
      }
      content.endText()
      content.close()
    }
    doc.save(file)
    doc.close()
  }

  @Test def insertsOneLinkPerMatchAndColoursMatchingStrings(): Unit = {
    val src = File.createTempFile("source", ".pdf")
    val dest = File.createTempFile("linked", ".pdf")
    Seq(src, dest).foreach(_.deleteOnExit())
    writePdf(src)

    PDFTest.parse(src, dest)

    val doc = PDDocument.load(dest)
    try {
      val outPages = doc.getDocumentCatalog.getAllPages.map(_.asInstanceOf[PDPage])
      val uris = outPages.map(_.getAnnotations.toList.map(
        _.asInstanceOf[PDAnnotationLink].getAction.asInstanceOf[PDActionURI].getURI).sorted)
      // Page one expects three links and page two expects two, compared as sorted lists.
      assertEquals(List(
        List("http://test/irs-forms/1040-SR", "http://test/irs-publications/publication-17", "http://test/test/page-3-4"),
        List("http://test/internal-revenue-code/401(k)", "http://test/rev-rule/99")), uris.toList)

      // Each shown line, and whether it is filled blue when PDFBox runs the page's operators
      val shown = outPages.flatMap { page =>
        val chars = mutable.ArrayBuffer.empty[(Float, String, Boolean)]
        new PDFTextStripper {
          // Registering rg makes the graphics state follow RGB fill settings, which
          // processTextPosition reads for each glyph.
          registerOperatorProcessor("rg", new SetNonStrokingRGBColor)
          override def processTextPosition(text: TextPosition): Unit =
            chars += ((text.getY, text.getCharacter, getGraphicsState.getNonStrokingColor.getJavaColor == Color.BLUE))
        }.processStream(page, page.findResources, page.getContents.getStream)
        // Grouping by Y rebuilds each line, and the line's first glyph decides its colour.
        chars.groupBy(_._1).toSeq.sortBy(_._1).map { case (_, line) => line.map(_._2).mkString -> line.head._3 }
      }
      assertEquals(pages.flatten.map(line => line -> (line != "Nothing to link here.")), shown.toList)
    } finally doc.close()
  }
}
