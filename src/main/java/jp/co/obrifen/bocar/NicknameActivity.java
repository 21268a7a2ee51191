/*
 * Shows the stored nickname from the MyApplication singleton in an edit field. When the button is
 * pressed, the new text is saved back, a success toast is shown and the screen closes. The field
 * is read only at that moment.
 */
package jp.co.obrifen.bocar;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

/**
 * Edits the nickname that event photos draw as "<nickname> was here".
 */
public class NicknameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nickname);

        final EditText editText = (EditText)findViewById(R.id.editText);
        // The field starts from the stored value, so leaving the screen without pressing the
        // button keeps the nickname unchanged.
        editText.setText(MyApplication.getInstance().getNickname());

        Button button1 = (Button)findViewById(R.id.button1);
        button1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String nickname = editText.getText().toString();
                // An empty name is refused and the screen stays open.
                if (nickname.isEmpty()) {
                    MyApplication.showToast(NicknameActivity.this, getString(R.string.nickname_error));
                    return;
                }
                MyApplication.getInstance().setNickname(nickname);
                MyApplication.showToast(NicknameActivity.this, getString(R.string.nickname_success));
                finish();
            }
        });
    }
}
