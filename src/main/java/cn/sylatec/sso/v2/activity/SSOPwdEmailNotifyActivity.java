/*
 * Shows the email address passed in through start() and offers two actions on it: copying the
 * address to the clipboard and opening the device's email app. The address is read once in
 * onCreate from the "email" extra and kept in a field that both click handlers use.
 */
package cn.sylatec.sso.v2.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.sylatec.sso.v2.R;
import cn.sylatec.sso.v2.util.ToastUtils;

public class SSOPwdEmailNotifyActivity extends SSOBaseActivity {

    private String emailAddress;

    /**
     * The extra key "email" must match the one read in onCreate; a missing extra comes back as
     * null there and the address view shows empty text.
     */
    public static void start(Context context, String email) {
        Intent starter = new Intent(context, SSOPwdEmailNotifyActivity.class);
        starter.putExtra("email", email);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sso_activity_pwd_email_notify);
        emailAddress = getIntent().getStringExtra("email");

        TextView copy = (TextView) findViewById(R.id.sso_notify_copy);
        Button goMail = (Button) findViewById(R.id.sso_notify_go_mail);
        TextView email = (TextView) findViewById(R.id.sso_notify_mail);

        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyEmailToClipboard();
            }
        });

        goMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMailApp();
            }
        });

        email.setText(emailAddress);

    }

    private void openMailApp() {
        // Builds a main-activity intent that the system resolves to an app in the email category,
        // so it opens the mail app itself rather than a compose screen with the address filled in;
        // NEW_TASK starts that app in its own task.
        Intent emailIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(emailIntent);
    }

    private void copyEmailToClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The clip label is null and only the plain-text address goes on the clipboard; a toast
        // then confirms the copy.
        ClipData clip = ClipData.newPlainText(null, emailAddress);
        clipboard.setPrimaryClip(clip);
        ToastUtils.show(this, R.string.sso_notify_copy_remind);
    }

}
