/*
 * Stand-in for the kankan wheel widget, which no package registry serves: the listener that
 * WheelView tells when its current item changes.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
