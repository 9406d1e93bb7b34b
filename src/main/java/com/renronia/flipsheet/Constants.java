/*
 * Motion codes for an edit-done event's what field, chosen by how editing finished.
 */
package com.renronia.flipsheet;

public interface Constants {

  public static final int WHAT_NO_MOTION = 0;
  public static final int WHAT_DOWN_OR_RIGHT_MOTION = 1;
  public static final int WHAT_DOWN_MOTION = 2;
  public static final int WHAT_UP_MOTION = 3;

}
