/*
 * Loads a PDF, adds an invisible URI link annotation over each regex match in each page's
 * extracted text, then rewrites every page's content stream so that Tj strings containing a match
 * sit between q and Q with a blue colour operator, and saves the result to another file. DocParser
 * replays each page through the text stripper to collect per-character positions. PageText turns a
 * match's character range into one box per text line. main picks both files with Swing dialogs and
 * then calls parse.
 */
package com.syvalor.regelenk.pdf

import java.io.File

import com.syvalor.regelenk.RegexLinker
import org.apache.pdfbox.cos.COSString
import org.apache.pdfbox.pdfparser.PDFStreamParser
import org.apache.pdfbox.pdfwriter.ContentStreamWriter
import org.apache.pdfbox.pdmodel.common.PDStream
import org.apache.pdfbox.pdmodel.interactive.action.`type`.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.{PDDocument, PDPage}
import org.apache.pdfbox.util.{PDFOperator, PDFTextStripper, TextPosition}

import scala.collection.mutable
import scala.collection.JavaConversions._
import com.syvalor.regelenk.pdf.Box._

object PDFTest {

  def genPatterns(domain: String, module: String): Map[scala.util.matching.Regex, String] = {
    Map(
      """\b[Pp]age (\d+)-(\d+)""" -> s"$domain/$module/page-$$1-$$2",
      """\bTab (\d+)""" -> s"$domain/$module/page-$$1-1",
      """\b[Ff]orm ([a-zA-Z0-9-]+)""" -> s"$domain/irs-forms/$$1",
      """\bIRS Pub\. (\d+)""" -> s"$domain/irs-publications/publication-$$1",
      """\bIRC §([\d\(\)a-zA-Z]+)""" -> s"$domain/internal-revenue-code/$$1",
      """\bRev\. Rul\. (\d+)-(\d+)""" -> s"$domain/rev-rule/$$1",
      """\bReg\. §(\d+)\(i\)\(T\)""" -> s"$domain/treasury-regulations/$$1",
      """\bReg\. §(\d+)\(a\)-4T""" -> s"$domain/treasury-regulations/$$1",
      """\bAnnouncement (\d+)-(\d+)""" -> s"$domain/announcements/$$1-$$2",
      """\bRev\. Proc\. (\d+)-(\d+)""" -> s"$domain/rev-proc/$$1-$$2"
    ).map({case (regex, link) => (regex.r -> ("http://" + link))})
  }

  /**
   * One linker serves both the annotation pass and the colouring pass in parse.
   */
  val linker = new RegexLinker(genPatterns("test", "test"))

  def parse(src: File, dest: File) {
    val doc = PDDocument.load(src)
    val docParser = new DocParser(doc)

    val qOp = PDFOperator.getOperator("q")
    val QOp = PDFOperator.getOperator("Q")
    val blue = PDFOperator.getOperator("0.0 0.0 1.0 rg")

    println(blue)

    // Annotations are placed first, so pageTextMap is built from the page streams before parse
    // replaces them.
    docParser.insertLinks(linker)

    doc.getDocumentCatalog.getAllPages.map(_.asInstanceOf[PDPage]).foreach({ page =>
      // The anonymous subclass runs parse in its constructor, so getTokens below already holds the
      // page's tokens.
      val parser = new PDFStreamParser(page.getContents.getStream) {
        parse
      }

      val tokens = parser.getTokens

      var newTokens = mutable.ArrayBuffer.empty[Any]
      // Set after a blue string, so that the Tj showing it is followed by Q
      var restoreColour = false

      // Put the blue colour operator in front of every Tj string that contains a link
      tokens.sliding(2).foreach {
        // The window's second token is a text-showing operator and prev is its operand.
        case mutable.Buffer(prev, current: PDFOperator)
          if current.getOperation == "Tj" | current.getOperation == "TJ" =>
          current.getOperation match {
            case "Tj" =>
              if (linker.containsMatch(prev.asInstanceOf[COSString].getString)) {
                // q and the colour operator go before the string operand, so they come ahead of
                // the whole "(text) Tj" pair; the Q after the Tj restores the colour.
                newTokens ++= Seq(qOp, blue, prev)
                restoreColour = true
              } else {
                newTokens += prev
              }
            case "TJ" =>
              newTokens += prev
          }
        // When the previous window coloured a string, prev here is that string's Tj, so Q lands
        // right after it. For example, "(abc) Tj ET" becomes "q blue (abc) Tj Q ET".
        case mutable.Buffer(prev, _) =>
          newTokens += prev
          if (restoreColour) {
            newTokens += QOp
            restoreColour = false
          }
        // A one-token stream gives a single short window, which adds nothing here; the lastOption
        // step below supplies its token.
        case _ =>
      }

      // Each window from sliding(2) adds only its first token, so the final token would otherwise
      // be dropped. An empty content stream has none.
      newTokens ++= tokens.lastOption

      println(tokens.size)
      println(newTokens.size)
      println("----------------")

      // The page gets a new stream written from newTokens rather than having its old stream
      // edited.
      val updatedPageContents = new PDStream(doc)
      val contentStream = updatedPageContents.createOutputStream
      val contentWriter = new ContentStreamWriter(contentStream)
      contentWriter.writeTokens(newTokens)
      contentStream.close()
      page.setContents(updatedPageContents)
    })

    doc.save(dest)
    doc.close()
  }

  /**
   * processTextPosition appends into _tempTextPositions. pageTextMap resets that buffer before
   * each page's processStream and wraps it in a PageText afterwards.
   */
  case class DocParser(doc: PDDocument) extends PDFTextStripper {

    /**
     * Scratch buffer that only means something while pageTextMap is being built.
     */
    private var _tempTextPositions: mutable.Seq[TextPosition] = null

    lazy val pageTextMap = {
      val _pageTextMap = mutable.Map[PDPage, PageText]()
      doc.getDocumentCatalog.getAllPages.map(_.asInstanceOf[PDPage]).foreach { page =>
        _tempTextPositions = mutable.Seq[TextPosition]()
        processStream(page, page.findResources, page.getContents.getStream)
        _pageTextMap(page) = new PageText(_tempTextPositions)
      }
      _pageTextMap.toMap
    }

    def insertLinks(linker: RegexLinker) = {
      // Match offsets index text.string. Each match can give several boxes, one per line, and each
      // box becomes its own padded, invisible link annotation on that page.
      pageTextMap.map { case (page, text) => linker.findAllIn(text.string).foreach({
        case (m, uri) =>
          text.getOverlay(m.start, m.end).foreach(box =>
            page.getAnnotations.add(new PDAnnotationLink {
              setRectangle(BoxToPDRectangle(box.addPadding(3, 1, 3, 1)))
              setAction(new PDActionURI {
                setURI(uri)
              })
              setInvisible(true)
            }))
      })
      }
    }

    override def processTextPosition(text: TextPosition) {
      _tempTextPositions = _tempTextPositions :+ text
    }
  }

  class PageText(_data: collection.Seq[TextPosition]) {

    // Text positions holding several characters are split into one position per character
    val data =
      // The split characters all share the original X, Y and first individual width, so each of
      // them starts where the whole position started. For example, a position holding "fi" becomes
      // "f" and "i" at the same X.
      _data.flatMap(position =>
        if (position.getCharacter.length > 1) {
          position.getCharacter.toCharArray.zipWithIndex.map({ case (c, i) =>
            new TextPosition(0, 0, 0,
              position.getTextPos,
              position.getX,
              position.getY,
              position.getHeight,
              position.getIndividualWidths()(0),
              position.getWidthOfSpace,
              c.toString,
              position.getCodePoints,
              position.getFont,
              position.getFontSize,
              position.getFontSizeInPt.asInstanceOf[Int])
          })
        } else Seq(position)).toIndexedSeq

    /**
     * The characters are joined in data order, so for single-character positions string index i
     * matches data(i), which getOverlay relies on.
     */
    lazy val string = data.foldLeft("")(_ + _.getCharacter)

    def getOverlay(start: Int, end: Int): Iterable[Box] = {
      // Characters are grouped by text-matrix Y, so a match that wraps onto two lines gives two
      // boxes; groupBy keeps the original order inside each group, which head and last depend on.
      val dataByLine = data.slice(start, end).groupBy(_.getTextPos.getYPosition)
      dataByLine.map { case (lineY, line) =>
        val startTP = line.head
        // The box runs from the first character's position to the end of the last character,
        // raised by the first character's height.
        new Box(Pos(startTP), Pos(line.last) + new Pos(line.last.getIndividualWidths()(0), startTP.getHeight))
      }
    }

    def test(start: Int, end: Int): Unit = {
      val text = data.slice(start, end)
      val fonts = text.map(tp => tp.getFont)
    }
  }

  def main(args: Array[String]): Unit = {

    import scala.swing._

    // Because source and dest are lazy, each dialog opens only when the null check below first
    // reads it.
    lazy val source = new FileChooser(new File(System.getProperty("user.dir"))) {
      title = "Select File"
      fileSelectionMode = FileChooser.SelectionMode.FilesOnly
      multiSelectionEnabled = false
      showOpenDialog(null)
    }.selectedFile

    lazy val dest = new FileChooser(new File(System.getProperty("user.dir"))) {
      title = "Select Destination File"
      fileSelectionMode = FileChooser.SelectionMode.FilesOnly
      multiSelectionEnabled = false
      showSaveDialog(null)
    }.selectedFile

    // The lazy dialogs open here, source first; a cancelled dialog gives null, and nothing is parsed.
    if (source != null && dest != null) {
      parse(source, dest)
      println(s"${source.getName} -> ${dest.getName}")
    }
  }
}
