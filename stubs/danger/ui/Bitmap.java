// Part of the stand-in for the hiptop: a bitmap. The app's icon is a blank placeholder.
package danger.ui;

public class Bitmap
{
}
