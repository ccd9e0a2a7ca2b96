/*
 * Stand-in for the sage game engine, which no registry serves: a plain engine with only the
 * members the app calls.
 */
package sage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class StandardGameView extends View {
    public StandardGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
