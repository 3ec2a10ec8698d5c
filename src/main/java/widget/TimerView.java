package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Shows the seconds left of the scan. */
public class TimerView extends TextView {
    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onTick(int seconds) {
        setText(seconds + "s");
    }
}
