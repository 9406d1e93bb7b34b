// Part of the stand-in for the hiptop: the widget numbers delivered to eventWidgetDown/Up.
package danger.app;

public interface EventType
{
    int WIDGET_WHEEL = -1;
    int WIDGET_WHEEL_BUTTON = -2;
    int WIDGET_BACK = -3;
    int WIDGET_LEFT = -5;
    int WIDGET_UP = -6;
    int WIDGET_RIGHT = -7;
    int WIDGET_DOWN = -8;
    int WIDGET_PAGE_UP = -11;
    int WIDGET_PAGE_DOWN = -12;
}
