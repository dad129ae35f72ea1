/*
 * Shows a single web page in its own screen: the intent's "url" extra is loaded into the
 * WebPageView and its "title" extra becomes the screen title. The page reaches native code through
 * a BrowserNativeAPI registered under the name miretra.
 */
package xyz.miretra;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import xyz.miretra.components.WebPageView;

public class ResultActivity extends AppCompatActivity {

    WebPageView webPageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        Intent intent = getIntent();
        setTitle(intent.getStringExtra("title"));

        this.webPageView = findViewById(R.id.browser);
        this.webPageView.addJavascriptInterface(new BrowserNativeAPI(this, webPageView), "miretra");
        this.webPageView.loadUrl(intent.getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the page's own history and leaves the screen only when there is
        // nothing left to go back to.
        if (this.webPageView.canGoBack()) {
            this.webPageView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
