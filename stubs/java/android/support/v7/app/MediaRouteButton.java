// Stand-in for the Cast button of the media router library, which is not served here: a plain
// button with the word "Cast" that routes nowhere.
package android.support.v7.app;

import android.content.Context;
import android.widget.Button;

public class MediaRouteButton extends Button {
    public MediaRouteButton(Context context) {
        super(context);
        setText("Cast");
    }
}
