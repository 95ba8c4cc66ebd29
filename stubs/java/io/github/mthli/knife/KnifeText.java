// Stand-in for Knife's KnifeText (io.github.mthli.knife), which no package registry serves.
// A small stand-in written for this project: an EditText that shows HTML with
// android.text.Html.fromHtml and gives it back with android.text.Html.toHtml.
package io.github.mthli.knife;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.EditText;

public class KnifeText extends EditText {

    public KnifeText(Context context) {
        super(context);
    }

    public KnifeText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KnifeText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // The one-argument forms are the legacy modes (FROM_HTML_MODE_LEGACY /
    // TO_HTML_PARAGRAPH_LINES_CONSECUTIVE) on every API level.
    @SuppressWarnings("deprecation")
    public void fromHtml(String source) {
        setText(Html.fromHtml(source));
    }

    @SuppressWarnings("deprecation")
    public String toHtml() {
        return Html.toHtml(getEditableText());
    }
}
