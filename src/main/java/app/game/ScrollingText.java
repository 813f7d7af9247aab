/*
 * Holds text as an array of lines, wraps it to a pixel width and draws it with a shared bitmap
 * font, either as a scrolling box (paint) or page by page (drawPage with pageScroll). Text enters
 * through setText or loadText, which also reset the view. showTextWithMarker or layoutText then
 * rewraps it, and setSize fixes the box that the draw methods clip and scroll within. loadFont
 * must run before any measuring or drawing, because widths, heights and text output all go through
 * the static font. When a separator is set, the separator and the 2 or 6 code characters after it
 * take no width and are skipped when drawing.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.font.render.BitmapFont;
import app.draw.ImageDrawer;
import app.stage.Colors;
import app.stage.STA;

public final class ScrollingText
{
  /**
   * Number of entries in lines that are read. rebuildLines sets it to lines.length.
   */
  private int lineCount;
  private String[] lines;
  private int width;
  private int height;
  /**
   * First line shown by paint modes 2 and 3 and by drawPage.
   */
  private int currentLine;
  /**
   * Pixel offset for paint mode 1. It runs from 0 down to height - (lineHeight * lineCount - 5).
   */
  private int scrollOffset;
  private int scrollbarWidth = 10;
  /**
   * Marker that starts an inline colour code, or null when the text has none.
   */
  private String separator;
  /**
   * True when the code after the marker is 2 decimal digits (a palette index) and false when it is
   * 6 hex digits. getSeparatorLength relies on these lengths.
   */
  private boolean useDecimalColor;
  /**
   * currentColor and previousColor are swapped by repeated colour codes so that a code can toggle
   * back.
   */
  private int currentColor;
  private int previousColor;
  private int textColor;
  /**
   * Typewriter progress: charIndex is the next character to reveal in line lineIndex. Lines before
   * lineIndex count as fully shown.
   */
  private int charIndex;
  private int lineIndex;
  private int charDelay = 5;
  private int charCounter;
  /**
   * Page size for drawPage and pageScroll. setText and loadText reset it to 2.
   */
  private int linesPerPage = 2;
  /**
   * Vertical offset for paint mode 4. setSize starts it at the box height, so the first line
   * begins at the bottom edge.
   */
  private int autoScrollOffset;
  /**
   * Pixels added to autoScrollOffset each frame. A negative value moves the text up.
   */
  private int scrollStep = -1;
  private boolean isFinished;
  /**
   * Shared by every instance, so one loadFont call serves all of them.
   */
  private static BitmapFont font;
  private boolean scrolledDown;
  private boolean moreBelow;

  /**
   * Loads the font only once. If reading fails, the stack trace is printed and font stays a
   * non-null object, so later calls do not retry.
   */
  public static void loadFont()
  {
    if (font == null) {
      font = new BitmapFont();
      try {
        font.load(STA.instance.getClass().getResourceAsStream("/font"));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Replaces the content with one unwrapped line. Width and height become 0, so visibleLines is 0
   * and paint shows nothing until setSize or showTextWithMarker gives the box a size.
   */
  public final void setText(String text)
  {
    this.lineCount = 1;
    this.lines = new String[this.lineCount];
    this.lines[0] = text;
    this.currentLine = 0;
    this.scrollOffset = 0;
    this.width = (this.height = 0);
    this.charIndex = (this.lineIndex = 0);
    this.charCounter = 0;
    this.linesPerPage = 2;
    this.scrolledDown = (this.moreBelow = false);
  }

  /**
   * Reads an unsigned short line count, one unsigned byte per line giving its length in
   * characters, an int byte length, and then UTF-8 text. Each line is cut from that text. The view
   * state is reset after the try whether or not reading succeeded.
   */
  public final void loadText(DataInputStream textFile)
  {
    try {
      this.lineCount = textFile.readUnsignedShort();
      short[] lineOffsets = new short[this.lineCount + 1];
      for (int i = 1; i <= this.lineCount; i++) {
        // Offsets are running sums of the lengths: lengths 3 and 5 give offsets 0, 3 and 8. A sum
        // above 32767 wraps negative in the short.
        lineOffsets[i] = ((short)(textFile.readUnsignedByte() + lineOffsets[(i - 1)]));
      }
      int byteLength = textFile.readInt();
      byte[] byteArray = new byte[byteLength];
      textFile.readFully(byteArray, 0, byteLength);
      String content = new String(byteArray, 0, byteLength, "UTF-8");
      this.lines = new String[this.lineCount];
      for (int i = 0; i < this.lineCount; i++) {
        this.lines[i] = content.substring(lineOffsets[i], lineOffsets[(i + 1)]);
      }
      // Requests a collection once the byte buffer and the joined string are no longer needed.
      System.gc();
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.currentLine = 0;
    this.scrollOffset = 0;
    this.width = (this.height = 0);
    this.charIndex = (this.lineIndex = 0);
    this.charCounter = 0;
    this.linesPerPage = 2;
    this.scrolledDown = (this.moreBelow = false);
  }

  public final void paint(int x, int y, int alignFlags, boolean viewportClip, int clipW, boolean useWidth, boolean multiSegment, int mode, Painter painter)
  {
    // Line height is the font height plus 5 pixels of spacing. The visibility tests below subtract
    // that 5 so that only the glyph part of a line counts. A height of 100 with a line height of
    // 15 gives 6 visible lines.
    int lineHeight = getLineHeight(true, 5);
    int visibleLines = this.height / lineHeight;
    int scrollOff = 0;
    switch (mode) {
    case 0:
    case 2:
    case 3:
      break;
    case 1:
      // Mode 1 clips to a band 240 pixels wide, from y down through the box height. Lines drawn
      // partly outside the band are cut off.
      ImageDrawer.setClip(GameCanvas.graphics, 0, y, 240, this.height);
      break;
    case 4:
      // Once mode 4 has finished, paint draws nothing and skips key handling.
      if (!this.isFinished)
        ImageDrawer.setClip(GameCanvas.graphics, 0, y, 240, this.height);
      else
        return;
    }
    resetColor();
    // Each line is measured first, so that the anchor offset can be worked out before drawing.
    for (int i = 0; i < this.lineCount; i++) {
      String textToWrite = this.lines[i];
      int lineWidth;
      // With colour codes present, the width is the sum of the visible segments between markers.
      // For separator "^" in hex mode, "ab^FF0000cd" measures "ab" plus "cd", skipping 7
      // characters.
      if (this.separator != null) {
        int textLength = textToWrite.length();
        int separatorLength = getSeparatorLength();
        int startPos = 0;
        int endPos = 0;
        lineWidth = 0;
        for (; endPos < textLength; 
          startPos = 
          endPos + separatorLength)
        {
          if ((endPos = textToWrite.indexOf(this.separator, startPos)) == -1) {
            endPos = textLength;
          }
          lineWidth += stringWidth(textToWrite.substring(startPos, endPos), true);
        }
      } else {
        lineWidth = stringWidth(textToWrite, true); }
      // 17 is Graphics.HCENTER|TOP and centres the line on x. 24 is RIGHT|TOP and ends the line at
      // x. Any other value leaves it starting at x.
      int xOffset = alignFlags == 17 ? -(lineWidth >> 1) : alignFlags == 24 ? -lineWidth : 0;
      if (this.separator != null) {
        int textLength = this.lines[i].length();
        int separatorLength = getSeparatorLength();
        int startIndex = 0;
        int endIndex = 0;
        // Each segment is drawn at a running x that moves on by the segment's width. paint does
        // not apply the colour codes; it only skips them, so every segment uses the colour set by
        // resetColor.
        while (endIndex < textLength) {
          if ((endIndex = this.lines[i].indexOf(this.separator, startIndex)) == -1)
            endIndex = textLength;
          switch (mode) {
          case 0:
            // Mode 0 keeps scrollOff at 0 and draws lines from the top down to currentLine +
            // visibleLines - 1 at their own positions.
            if (i < this.currentLine + visibleLines)
              drawText(this.lines[i].substring(startIndex, endIndex), x + xOffset, y + scrollOff + lineHeight * i, 20, true);
            break;
          case 1:
            // A line is drawn when its top is above the box bottom and its glyph bottom is below
            // the box top.
            if ((y + this.scrollOffset + lineHeight * i < y + this.height) && (this.scrollOffset + lineHeight * i + lineHeight - 5 > 0)) {
              scrollOff = this.scrollOffset;
              drawText(this.lines[i].substring(startIndex, endIndex), x + xOffset, y + scrollOff + lineHeight * i, 20, true);
            }
            break;
          case 2:
            // Modes 2 and 3 shift the text up by currentLine lines, so that line currentLine sits
            // at y.
            if ((i >= this.currentLine) && (i < this.currentLine + visibleLines)) {
              scrollOff = -lineHeight * this.currentLine;
              drawText(this.lines[i].substring(startIndex, endIndex), x + xOffset, y + scrollOff + lineHeight * i, 20, true);
            }
            break;
          case 3:
            if ((i >= this.currentLine) && (i < this.currentLine + visibleLines)) {
              scrollOff = -lineHeight * this.currentLine;
              drawText(this.lines[i].substring(startIndex, endIndex), x + xOffset, y + scrollOff + lineHeight * i, 20, true);
            }
            break;
          case 4:
            if ((y + this.autoScrollOffset + lineHeight * i < y + this.height) && (this.autoScrollOffset + lineHeight * i + lineHeight - 5 > 0)) {
              scrollOff = this.autoScrollOffset;
              drawText(this.lines[i].substring(startIndex, endIndex), x + xOffset, y + scrollOff + lineHeight * i, 20, true);
            }
          }

          if (endIndex < textLength) {
            xOffset += stringWidth(this.lines[i].substring(startIndex, endIndex), true);
            startIndex = endIndex + separatorLength;
          }
        }
      }
      else
      {
        // Same visibility tests as the segmented path; continue skips the draw for a line outside
        // the view.
        switch (mode) {
        case 0:
          if (i >= this.currentLine + visibleLines) continue;
          break;
        case 1:
          if ((y + this.scrollOffset + lineHeight * i >= y + this.height) || (this.scrollOffset + lineHeight * i + lineHeight - 5 <= 0)) continue;
          scrollOff = this.scrollOffset;
          break;
        case 2:
          if ((i < this.currentLine) || (i >= this.currentLine + visibleLines)) continue;
          scrollOff = -lineHeight * this.currentLine;
          break;
        case 3:
          if ((i < this.currentLine) || (i >= this.currentLine + visibleLines)) continue;
          scrollOff = -lineHeight * this.currentLine;
          break;
        case 4:
          if ((y + this.autoScrollOffset + lineHeight * i >= y + this.height) || (this.autoScrollOffset + lineHeight * i + lineHeight - 5 <= 0)) continue;
          scrollOff = this.autoScrollOffset;
        }

        drawText(this.lines[i], x + xOffset, y + scrollOff + lineHeight * i, 20, true);
      }
    }
    // Only modes 1 and 4 set a clip, so only they reset it.
    if (mode == 1)
      ImageDrawer.resetClip(GameCanvas.graphics);
    else if (mode == 4) {
      // mode 4 moves the text by scrollStep every frame until it has left the area
      ImageDrawer.resetClip(GameCanvas.graphics);
      this.autoScrollOffset += this.scrollStep;
      // Finishes once the last line's bottom is above the top. With height 100, line height 15 and
      // 4 lines, autoScrollOffset starts at 100 and, at the default step of -1, passes -60 after
      // 161 frames.
      if (this.autoScrollOffset + lineHeight * this.lineCount < 0) this.isFinished = true;
      return;
    }
    // Scroll indicators and keys apply only when lines exceed the view, and never in mode 0. This
    // also keeps lineCount - visibleLines and the scrollbar divisor totalLines - visibleLines
    // above zero below.
    if ((this.lineCount <= visibleLines) || (mode == 0)) return;
    // As an example, 10 lines of height 15 in a box 100 high give a limit of 150 - 5 - 100 = 45.
    // moreBelow stays true until the offset reaches -45.
    if (mode == 1) {
      // scrolledDown means scrolled down from the top; moreBelow means more text still lies
      // below.
      this.scrolledDown = (Math.abs(this.scrollOffset) > 0);
      this.moreBelow = (Math.abs(this.scrollOffset) < lineHeight * this.lineCount - 5 - this.height);
    } else if (mode == 2) {
      int alignOffset = 0;
      switch (alignFlags) {
      case 24:
        alignOffset = -this.width;
        break;
      case 17:
        alignOffset = -(this.width >> 1);
      }

      // The scrollbar sits at the right edge of the width box, shifted for alignment like the
      // text, and is scrollbarWidth pixels wide.
      drawScrollbar(x + alignOffset + this.width, y, this.scrollbarWidth, this.height, this.currentLine, visibleLines, this.lineCount);
    } else if (mode == 3 && visibleLines > 0) {
      int alignOffset = 0;
      switch (alignFlags) {
      case 24:
        alignOffset = -this.width;
        break;
      case 17:
        alignOffset = -(this.width >> 1);
      }

      // Mode 3 rounds the total up to whole pages: 10 lines with 4 visible count as 12. The
      // scroller is then one page of three, and its position matches page starts 0, 4 and 8.
      drawScrollbar(x + alignOffset + this.width, y, this.scrollbarWidth, this.height, this.currentLine, visibleLines, (this.lineCount / visibleLines + (this.lineCount % visibleLines > 0 ? 1 : 0)) * visibleLines);
    }

    // Once framesSinceKey exceeds 5, the key is taken from GameCanvas.pressedKey; before that it
    // is taken from lastKey.
    int key = GameCanvas.framesSinceKey > 5 ? GameCanvas.pressedKey : GameCanvas.lastKey;
    // Codes -1 and 50 move toward the start and -2 and 56 toward the end. 50 and 56 are the MIDP
    // KEY_NUM2 and KEY_NUM8 values.
    switch (key) {
    case -1:
    case 50:
      switch (mode) {
      case 1:
        // Moving up adds 5 pixels and stops at 0, where the first line touches the top.
        this.scrollOffset += 5;
        if (this.scrollOffset <= 0) break;
        this.scrollOffset = 0;
        break;
      case 2:
        this.currentLine -= 1;
        if (this.currentLine >= 0) break;
        this.currentLine = 0;
        break;
      case 3:
        this.currentLine -= visibleLines;
        if (this.currentLine >= 0) break;
        this.currentLine = 0;
      }

      break;
    case -2:
    case 56:
      switch (mode) {
      case 1:
        this.scrollOffset -= 5;
        // The lower bound leaves the last glyph row at the box bottom. With 10 lines of 15 in a
        // 100-pixel box, it is 100 - 145 = -45.
        if (this.scrollOffset >= this.height - (lineHeight * this.lineCount - 5)) break;
        this.scrollOffset = (this.height - (lineHeight * this.lineCount - 5));
        break;
      case 2:
        this.currentLine += 1;
        // Mode 2 stops when the last line is at the bottom of the view, so currentLine never
        // passes lineCount - visibleLines.
        if (this.currentLine + visibleLines < this.lineCount) break;
        this.currentLine = (this.lineCount - visibleLines);
        break;
      case 3:
        // Mode 3 steps back when a page would begin past the last line, so currentLine stays a
        // multiple of visibleLines. With 10 lines and 4 visible, it goes 0, 4, 8 and then stays at
        // 8.
        this.currentLine += visibleLines;
        if (this.currentLine < this.lineCount) break;
        this.currentLine -= visibleLines;
      }

      break;
    }
  }

  /**
   * Draws only the lines of the current page, pinned to y. The lineIndex bookkeeping at the end is
   * what isDone reads, and pageScroll moves currentLine between calls.
   */
  public final void drawPage(int x, int y, int alignFlags, boolean viewportClip, int clipW, boolean useWidth, boolean multiSegment, boolean bg, int mode)
  {
    // Only the position is taken from the parameters; the typewriter effect and inline
    // colour codes are switched off and the anchor is fixed.
    boolean typewriter = false;
    boolean parseColors = false;
    boolean alignTop = true;
    int anchor = 20;
    int lineHeight = getLineHeight(true, 5);
    if (this.linesPerPage <= 0) {
      this.linesPerPage = (this.height / lineHeight);
    }
    int linesInView = this.linesPerPage;
    int scrollOffset = 0;
    if (!alignTop) {
      scrollOffset = this.height - lineHeight * linesInView >> 1;
    }
    resetColor();
    for (int i = 0; i < this.lineCount; i++) {
      // Because anchor is 20, xOffset starts at 0 whatever this width is.
      int lineWidth = stringWidth(this.lines[i], true);
      int xOffset = anchor == 17 ? -(lineWidth >> 1) : anchor == 24 ? -lineWidth : 0;
      if (this.separator != null) {
        int originalLen = this.lines[i].length();
        int separatorLength = getSeparatorLength();
        int startIdx = 0;
        int endIdx = 0;
        while (endIdx < originalLen) {
          if ((endIdx = this.lines[i].indexOf(this.separator, startIdx)) == -1) {
            endIdx = originalLen;
          }
          // renderY raises the page so that line currentLine is drawn at y.
          if ((i >= this.currentLine) && (i < this.currentLine + linesInView)) {
            int renderY = scrollOffset - lineHeight * this.currentLine;
            if (typewriter && (i >= this.lineIndex))
            {
              if ((i == this.lineIndex) && (this.charIndex >= startIdx)) {
                if (this.charIndex < endIdx)
                  drawText(this.lines[i].substring(startIdx, this.charIndex), x + xOffset, y + renderY + lineHeight * i, 20, true);
                else
                  drawText(this.lines[i].substring(startIdx, endIdx), x + xOffset, y + renderY + lineHeight * i, 20, true);
              }
            }
            else {
              drawText(this.lines[i].substring(startIdx, endIdx), x + xOffset, y + renderY + lineHeight * i, 20, true);
            }
          }

          if (endIdx < originalLen) {
            xOffset += stringWidth(this.lines[i].substring(startIdx, endIdx), true);
            startIdx = endIdx + separatorLength;
            if (parseColors) {
              String colorCode = this.lines[i].substring(endIdx, startIdx).substring(this.separator.length());
              int colorValue;
              if (this.useDecimalColor) {
                int paletteIndex = Integer.parseInt(colorCode);
                colorValue = paletteIndex >= 0 && paletteIndex < Colors.indicatorColors.length ? Colors.indicatorColors[paletteIndex] : this.currentColor;
              } else {
                colorValue = Integer.parseInt(colorCode, 16);
              }
              // the same colour code a second time switches back to the previous colour
              if (this.currentColor == colorValue) {
                this.currentColor = this.previousColor;
              } else {
                this.previousColor = this.currentColor;
                this.currentColor = colorValue;
              }
              GameCanvas.graphics.setColor(this.currentColor);
            }
          }
        }
      }
      else if ((i >= this.currentLine) && (i < this.currentLine + linesInView)) {
        int renderY = scrollOffset - lineHeight * this.currentLine;
        if (typewriter && (i >= this.lineIndex)) {
          if (i == this.lineIndex) {
            drawText(this.lines[i].substring(0, this.charIndex), x + xOffset, y + renderY + lineHeight * i, 20, true);
          }
        } else {
          drawText(this.lines[i], x + xOffset, y + renderY + lineHeight * i, 20, true);
        }
      }
    }

    if (typewriter) {
      this.charCounter += 1;
      if (this.charCounter > this.charDelay) {
        this.charIndex += 1;
        this.charCounter = 0;
      }
    } else {
      // With the typewriter off, every line in view counts as already revealed, so isDone turns
      // true once the last page is shown.
      this.lineIndex = (this.currentLine + linesInView);
    }
    if (this.lineIndex < this.currentLine + linesInView) {
      int textLength = this.lines[this.lineIndex].length();
      if (this.separator != null) {
        int separatorLength = getSeparatorLength();
        int startIdx = 0;
        int endIdx = 0;
        while (endIdx < textLength) {
          if ((endIdx = this.lines[this.lineIndex].indexOf(this.separator, startIdx)) == -1) {
            endIdx = textLength;
          }
          if (endIdx < textLength) {
            startIdx = endIdx + separatorLength;
          }
          if (this.charIndex == endIdx) {
            this.charIndex += separatorLength;
          }
        }
      }
      if (this.charIndex >= textLength) {
        this.charIndex = 0;
        this.lineIndex += 1;
      }
    }
  }

  /**
   * Keys 53 (KEY_NUM5) and -5 advance currentLine by one page. A move that would pass the last
   * line is undone, so the view rests on the last page. With 5 lines and 2 per page, it goes 0, 2,
   * 4 and then stays at 4.
   */
  public final void pageScroll(boolean bg, int action)
  {
    boolean scrolling = false;
    int linesInView = this.linesPerPage;
    switch (GameCanvas.lastKey) {
    case 53:
    case -5:
      if (scrolling) {
        if (this.lineIndex < this.currentLine + linesInView) {
          this.lineIndex = (this.currentLine + linesInView);
          return;
        }
        this.charIndex = 0;
        this.charCounter = 0;
        this.currentLine += linesInView;
        if (this.currentLine < this.lineCount) break;
        this.currentLine -= linesInView;
      }
      else
      {
        this.currentLine += linesInView;
        if (this.currentLine < this.lineCount) break;
        this.currentLine -= linesInView;
      }
      break;
    }
  }

  /**
   * Works with drawPage, which sets lineIndex to currentLine + linesPerPage. On the last page that
   * reaches lineCount; for example 4 + 2 = 6 is at least 5. After a reset lineIndex is 0, so this
   * is false until drawPage runs.
   */
  public final boolean isDone() {
    return this.lineIndex >= this.lineCount;
  }

  /**
   * Only paint mode 4 sets this, and only setSize clears it.
   */
  public final boolean isFinished() {
    return this.isFinished;
  }

  /**
   * Also rewinds mode 4, so calling it restarts the auto-scroll from the bottom of the box.
   */
  public final void setSize(int width, int height) {
    this.width = width;
    this.height = height;
    this.autoScrollOffset = height;
    this.isFinished = false;
  }

  /**
   * The marker plus its code: 2 digits in decimal mode or 6 in hex. It must only be called while
   * separator is non-null.
   */
  private int getSeparatorLength()
  {
    return this.separator.length() + (this.useDecimalColor ? 2 : 6);
  }

  /**
   * Only lineBreak is used; the size is always 168 by 200.
   */
  public final void showText(int maxWidth, int bg, String lineBreak, boolean longText) {
    showTextWithMarker(168, 200, lineBreak, null, true, true);
  }

  /**
   * Sizing first also rewinds mode 4. Wrapping uses the maxWidth argument, not the stored width.
   */
  public final void showTextWithMarker(int maxWidth, int height, String lineBreak, String separator, boolean useDecimalColor, boolean joinLines) {
    setSize(maxWidth, height);
    rebuildLines(maxWidth, true, lineBreak, separator, useDecimalColor, joinLines);
  }

  /**
   * Rewraps without resizing and clears any colour marker.
   */
  public final void layoutText(int maxWidth, String lineBreak) {
    rebuildLines(maxWidth, true, lineBreak, null, true, true);
  }

  /**
   * The string passed as lineBreak both joins the current lines (only when joinLines is set)
   * and is where wrapping breaks the text again, so existing line breaks survive and each piece is
   * then wrapped to maxWidth. separator becomes the colour-code marker, and null selects wrapping
   * that treats every character as visible.
   */
  private void rebuildLines(int maxWidth, boolean useBitmapFont, String lineBreak, String separator, boolean useDecimalColor, boolean joinLines)
  {
    // With joinLines false, the lines are concatenated with nothing between them, so earlier wrap
    // points are lost.
    String newText = "";
    for (int i = 0; i < this.lineCount; i++) {
      newText = new StringBuffer().append(newText).append(this.lines[i]).toString();
      if ((joinLines) && (i != this.lineCount - 1)) {
        newText = new StringBuffer().append(newText).append(lineBreak).toString();
      }
    }
    for (int i = 0; i < this.lines.length; i++) {
      this.lines[i] = null;
    }
    this.lines = null;
    // separator and useDecimalColor must be stored before wrapText runs, because it reads
    // this.separator and getSeparatorLength.
    this.separator = separator;
    this.useDecimalColor = useDecimalColor;
    this.lines = (separator == null ? wrapTextSimple(newText, lineBreak, maxWidth, useBitmapFont) : wrapText(newText, lineBreak, maxWidth, useBitmapFont));
    this.lineCount = this.lines.length;
  }

  public final void setTextColor(int color) {
    this.textColor = color;
  }

  public final void setScrollStep(int step) {
    this.scrollStep = step;
  }

  private void resetColor() {
    this.currentColor = this.textColor;
    GameCanvas.graphics.setColor(this.currentColor);
  }

  private String[] wrapText(String text, String lineBreak, int maxWidth, boolean useBitmapFont)
  {
    // Each lineBreak-delimited piece is cut into chunks whose visible width fits maxWidth,
    // breaking at any character rather than at spaces. With 8-pixel characters and maxWidth 30,
    // "abcdef" reaches 32 after four characters, backs off to "abc", and then emits "def".
    Vector ret = new Vector();
    int textLength = text.length();
    int lineBreakLen = lineBreak.length();
    int separatorColorLen = getSeparatorLength();
    int breakPos = 0;
    int lineStart = 0;
    // Empty text still yields one empty line, so lineCount stays at least 1.
    if (textLength == 0)
      ret.addElement(text);
    while (breakPos < textLength) {
      if ((breakPos = text.indexOf(lineBreak, lineStart)) == -1)
        breakPos = textLength;
      // separatorPos tracks the next colour code within the current line.
      int separatorPos = text.indexOf(this.separator, lineStart);
      if (separatorPos == -1)
        separatorPos = textLength;
      boolean endOfLine = false;
      while (!endOfLine) {
        int pos = lineStart;
        int linePixelLen = 0;
        while ((linePixelLen < maxWidth) && (pos < breakPos)) {
          if (pos < separatorPos) {
            char c = text.charAt(pos);
            linePixelLen += charWidth(c, useBitmapFont);
            pos++;
          } else {
            // colour codes take no width
            pos += separatorColorLen;
            if ((separatorPos = text.indexOf(this.separator, pos)) == -1)
              separatorPos = textLength;
          }
        }
        // Reaching the break with the width still within maxWidth ends this piece. Otherwise the
        // loop overshot by one character, which is given back.
        if ((pos == breakPos) && (linePixelLen <= maxWidth)) {
          endOfLine = true;
        }
        else if (linePixelLen > maxWidth) pos--;
        ret.addElement(text.substring(lineStart, pos));
        // The lineBreak is skipped only at a real break, not at the end of the text.
        if ((endOfLine) && (pos < textLength)) pos += lineBreakLen;
        lineStart = pos;
      }
    }

    String[] strArray = new String[ret.size()];
    for (int i = 0; i < strArray.length; i++)
      strArray[i] = ((String)ret.elementAt(i));
    return strArray;
  }

  /**
   * Splits on separator ("\n" when null) with no width limit. "a\nb" gives ["a","b"], a trailing
   * separator as in "a\n" gives ["a",""], and empty text gives one empty string.
   */
  public static String[] splitLines(String text, String separator)
  {
    Vector ret = new Vector();
    if (separator == null)
      separator = "\n";
    int textLength = text.length();
    int separatorLen = separator.length();
    int lineStart = 0;
    int lineEnd = 0;
    if (textLength == 0)
      ret.addElement(text);
    while (lineEnd < textLength) {
      if ((lineEnd = text.indexOf(separator, lineStart)) == -1)
        lineEnd = textLength;
      ret.addElement(text.substring(lineStart, lineEnd));
      lineStart = lineEnd + separatorLen;
    }

    String[] strArray = new String[ret.size()];
    for (int i = 0; i < strArray.length; i++)
      strArray[i] = ((String)ret.elementAt(i));
    return strArray;
  }

  /**
   * Same stepping as wrapText, but every character counts toward the width.
   */
  private static String[] wrapTextSimple(String text, String lineBreak, int maxWidth, boolean useBitmapFont)
  {
    Vector ret = new Vector();
    if (lineBreak == null)
      lineBreak = "\n";
    int textLength = text.length();
    int lineBreakLen = lineBreak.length();
    int breakPos = 0;
    int lineStart = 0;
    if (textLength == 0)
      ret.addElement(text);
    while (breakPos < textLength) {
      if ((breakPos = text.indexOf(lineBreak, lineStart)) == -1) {
        breakPos = textLength;
      }
      boolean endOfLine = false;
      while (!endOfLine) {
        int pos = lineStart;
        int linePixelLen = 0;
        while ((linePixelLen < maxWidth) && (pos < breakPos)) {
          char c = text.charAt(pos);
          linePixelLen += charWidth(c, useBitmapFont);
          pos++;
        }
        if ((pos == breakPos) && (linePixelLen <= maxWidth)) {
          endOfLine = true;
        }
        else if (linePixelLen > maxWidth) {
          pos--;
        }
        ret.addElement(text.substring(lineStart, pos));
        if ((endOfLine) && (pos < textLength)) {
          pos += lineBreakLen;
        }
        lineStart = pos;
      }
    }

    String[] strArray = new String[ret.size()];
    for (int i = 0; i < strArray.length; i++) {
      strArray[i] = ((String)ret.elementAt(i));
    }
    return strArray;
  }

  /**
   * The bitmap path needs loadFont to have run. The other path uses whatever font
   * GameCanvas.graphics holds.
   */
  public static void drawText(String text, int x, int y, int anchor, boolean useBitmapFont) {
    if (useBitmapFont)
      font.drawString(GameCanvas.graphics, text, x, y, anchor);
    else
      GameCanvas.graphics.drawString(text, x, y, anchor);
  }

  /**
   * Draws the text four times, offset by one pixel in each direction, in outlineColor, then once
   * on top in color. The colours are set on g, while drawText always draws to GameCanvas.graphics.
   */
  public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, boolean repeat, int color, int outlineColor)
  {
    g.setColor(outlineColor);
    drawText(text, x - 1, y, anchor, true);
    drawText(text, x + 1, y, anchor, true);
    drawText(text, x, y - 1, anchor, true);
    drawText(text, x, y + 1, anchor, true);
    g.setColor(color);
    drawText(text, x, y, anchor, true);
  }

  private void drawScrollbar(int x, int y, int scrollbarWidth, int height, int firstLine, int visibleLines, int totalLines)
  {
    int inset = 2;
    int gap = 1;
    // With scrollbarWidth 10 and height 100, iconSize is 5, scrollbarHeight is 88, and the track
    // inside the insets is 84. Then 4 visible of 12 lines give a 28-pixel scroller.
    int iconSize = scrollbarWidth / 2 + scrollbarWidth % 2;
    int scrollbarHeight = height - (iconSize << 1) - gap - gap;
    int scrollerSize = visibleLines * (scrollbarHeight - (inset << 1)) / totalLines;

    // The position scales firstLine over the totalLines - visibleLines steps: at line 4 of 12
    // with 4 visible, 4 * (84 - 28) / 8 = 28.
    int scrollerPosition = firstLine * (scrollbarHeight - (inset << 1) - scrollerSize) / (totalLines - visibleLines);

    GameCanvas.graphics.setColor(this.textColor);
    // Each row u narrows by one pixel at each end. The top triangle is widest at its base and
    // points up, while the bottom one is widest at its top and points down.
    for (int u = 0; u < iconSize; u++) {
      GameCanvas.graphics.drawLine(x + u, y + iconSize - 1 - u, x + scrollbarWidth - 1 - u, y + iconSize - 1 - u);
      GameCanvas.graphics.drawLine(x + u, y + height - iconSize + u, x + scrollbarWidth - 1 - u, y + height - iconSize + u);
    }

    // The frame starts one gap below the top arrow, and the scroller sits inset 2 pixels inside
    // it.
    GameCanvas.graphics.drawRect(x, y + iconSize + gap, scrollbarWidth - gap, scrollbarHeight - gap);
    GameCanvas.graphics.fillRect(x + inset, y + iconSize + gap + inset + scrollerPosition, scrollbarWidth - (inset << 1), scrollerSize);
  }

  public final boolean isShifted()
  {
    return this.scrolledDown;
  }

  public final boolean isOverflowing() {
    return this.moreBelow;
  }

  /**
   * An out-of-range index returns an empty string instead of throwing.
   */
  public final String getLine(int index) {
    if ((index < 0) || (index >= this.lineCount)) return "";
    return this.lines[index];
  }

  public final int getLineCount() {
    return this.lineCount;
  }

  /**
   * The bitmap path depends on loadFont; the other path uses GameCanvas.font.
   */
  private static int charWidth(char c, boolean useBitmapFont) {
    if (useBitmapFont) {
      return font.getCharWidth(c);
    }
    return GameCanvas.font.charWidth(c);
  }

  /**
   * The bitmap path sums per-character widths exactly as the wrappers do, so measured widths agree
   * with the wrapped lines.
   */
  public static int stringWidth(String text, boolean useBitmapFont)
  {
    if (useBitmapFont) {
      int w = 0;
      for (int i = 0; i < text.length(); i++)
        w += charWidth(text.charAt(i), useBitmapFont);
      return w;
    }
    return GameCanvas.font.stringWidth(text);
  }

  /**
   * Without the bitmap font, a fixed height of 18 is used. Every caller here passes true and a
   * spacing of 5.
   */
  public static int getLineHeight(boolean useBitmapFont, int space)
  {
    return (useBitmapFont ? font.getHeight() : 18) + space;
  }
}
