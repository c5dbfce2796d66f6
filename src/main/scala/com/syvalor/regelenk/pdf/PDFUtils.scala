/*
 * Defines value types for PDF page coordinates, built from PDFBox text positions and convertible
 * to PDRectangle.
 */
package com.syvalor.regelenk.pdf

import org.apache.pdfbox.pdmodel.common.PDRectangle
import scala.language.implicitConversions

import org.apache.pdfbox.util.TextPosition

case class Pos(x: Float, y: Float) {
	override def toString: String = s"($x, $y)"
	def +(that: Pos): Pos = new Pos(this.x + that.x, this.y + that.y)
}
case class Box(lowerLeft: Pos, upperRight: Pos) {
	/**
	 * Box(Pos(0,0), Pos(10,10)).addPadding(1, 2, 3, 4) gives [(-2.0, -3.0) \ (14.0, 11.0)].
	 */
	def addPadding(top: Float, left: Float, bottom: Float, right: Float): Box =
		new Box(new Pos(lowerLeft.x - left, lowerLeft.y - bottom),
			new Pos(upperRight.x + right, upperRight.y + top))
	override def toString: String = s"[${lowerLeft.toString} \\ ${upperRight.toString}]"
}
object Pos {
	def apply(textPosition: TextPosition): Pos =
		new Pos(textPosition.getTextPos.getXPosition, textPosition.getTextPos.getYPosition)
}
object Box {
	/**
	 * Lets a Box be passed wherever a PDRectangle is expected; the corners are set in the
	 * anonymous subclass's initializer.
	 */
	implicit def BoxToPDRectangle(box: Box): PDRectangle = new PDRectangle {
		setUpperRightX(box.upperRight.x)
		setUpperRightY(box.upperRight.y)
		setLowerLeftX(box.lowerLeft.x)
		setLowerLeftY(box.lowerLeft.y)
	}
}
