/*
 * A bold single-line text field for editing one cell's contents, placed inside a SheetWindow
 * parent. editCellContents loads the text, makes the field editable and focuses it. Editability
 * toggles the border, and resize repositions the field to match. Finishing keys send kEditCellDone
 * to the parent with the text and a motion code, while cancel paths call the parent's cancelEdit.
 */
package com.renronia.flipsheet;

import danger.app.Event;
import danger.ui.Container;
import danger.ui.Font;
import danger.ui.TextField;

final class CellContentsTextField extends TextField implements Events,
    Resources, Constants {

  static final int FIELD_HEIGHT = 17;

  static final int BORDER_WIDTH = 3;

  Container owner;

  /**
   * The owner's width at construction; resize keeps using this value.
   */
  int width;

  CellContentsTextField(Container owner) {
    this.owner = owner;
    setAllowCursorBlink(true);
    setAutoText(false);
    setAutoCap(true);
    setFont(Font.findBoldSystemFont());
    this.width = owner.getWidth();
    resize();
  }

  /**
   * A bordered (editable) field sits at 0,0; a borderless one is inset by BORDER_WIDTH on both
   * axes.
   */
  void resize() {
    if (this.getHasBorder())
      this.setPosition(0, 0);
    else
      this.setPosition(BORDER_WIDTH, BORDER_WIDTH);
    this.setSize(width, FIELD_HEIGHT);
  }

  /**
   * update the text contents and redraw
   */
  void setContents(String t) {
    this.setText(t);
    this.invalidate(this.getBounds());
  }

  /**
   * The event goes to the parent, with the text as its argument and the motion code carried in
   * what.
   */
  void sendEditDone(int moveAfter) {
    final String value = this.getStringCRLF();
    // Send fully setup editcelldone Event
    Event doneEvent = new Event(getParent(), kEditCellDone);
    doneEvent.setArgument(value);
    doneEvent.what = moveAfter;
    /* Send it directly to its Destination - the SheetWindow */
    doneEvent.sendToTarget();
  }

  /**
   * kEditCellCancel is always consumed here; every other event goes to TextField.
   */
  public boolean receiveEvent(Event e) {
    boolean consumed = true;
    switch (e.type) {
    case kEditCellCancel:
      cancelEdit();
      break;
    default:
      consumed = super.receiveEvent(e);
      break;
    }
    return consumed;
  }

  private void cancelEdit() {
    final SheetWindow p = (SheetWindow) this.getParent();
    p.cancelEdit();
  }

  /**
   * The parent must be a SheetWindow, because it is cast and handed the focus.
   */
  void editCellContents(boolean doSelect, String s) {
    setContents(s);
    setEditable(true);
    show();
    ((SheetWindow) this.getParent()).setFocusedChild(this);
    if (doSelect) {/* read 'doSelect' as 'doSelectAll' */
      selectAll();
    } else {/* otherwise put the cursor at the end */
      int len = this.length();
      this.setInsertionPoint(len);
    }
  }

  public void setEditable(boolean editable) {
    super.setEditable(editable);
    this.setHasBorder(editable);
    this.resize();
  }

  /**
   * Drops the editing state on focus loss without sending kEditCellDone.
   */
  public void loseFocus() {
    if (this.isEditable())
      setEditable(false);
    super.loseFocus();
  }

  /**
   * Widget -3 cancels, and -8 and -6 finish with down and up motion; -5 and -7 go to TextField but
   * are reported as consumed whatever it returns.
   */
  public boolean eventWidgetDown(int wid, Event ev) {
    boolean consumed = false;
    if (wid == -3) {
      cancelEdit();
      consumed = true;
    } else if (wid == -8) {
      sendEditDone(WHAT_DOWN_MOTION);
    } else if (wid == -6) {
      sendEditDone(WHAT_UP_MOTION);
    } else if (wid == -5 || wid == -7) {
      super.eventWidgetDown(wid, ev);
      consumed = true;
    } else {
      consumed = super.eventWidgetDown(wid, ev);
    }
    return consumed;
  }

  /**
   * Releasing widget -2 finishes the edit with no motion.
   */
  public boolean eventWidgetUp(int wid, Event ev) {
    boolean consumed = false;
    if (wid == -2) {
      sendEditDone(WHAT_NO_MOTION);
      consumed = true;
    } else {
      consumed = super.eventWidgetUp(wid, ev);
    }
    return consumed;
  }

  /**
   * Enter is acted on at key up and finishes the edit with down-or-right motion.
   */
  public boolean eventKeyUp(char chr, Event ev) {
    boolean consumed = false;
    if (chr == '\r') {/* ENTER from keyboard */
      sendEditDone(WHAT_DOWN_OR_RIGHT_MOTION);
      consumed = true;
    } else {
      consumed = super.eventKeyUp(chr, ev);
    }
    return consumed;
  }

}
