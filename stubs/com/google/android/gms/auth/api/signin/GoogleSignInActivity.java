package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONException;

/**
 * Stand-in for Google's sign-in screen (not served): the user enters the e-mail, name and,
 * optionally, photo address of the Google account to sign in with. Signing in keeps the account on
 * the device and returns it in the result; leaving the screen returns RESULT_CANCELED.
 */
public class GoogleSignInActivity extends Activity {

    static final String EXTRA_ACCOUNT = "google_sign_in_account";

    private EditText email;
    private EditText name;
    private EditText photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Sign in with Google");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        email = field(layout, "email", "E-mail");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        name = field(layout, "name", "Name");
        photo = field(layout, "photo", "Photo URL (optional)");
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setTag("sign_in");
        signIn.setOnClickListener(v -> signIn());
        layout.addView(signIn);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setTag("cancel");
        cancel.setOnClickListener(v -> finish());
        layout.addView(cancel);
        setContentView(layout);
    }

    private EditText field(LinearLayout layout, String tag, String hint) {
        EditText field = new EditText(this);
        field.setTag(tag);
        field.setHint(hint);
        layout.addView(field);
        return field;
    }

    /**
     * Unlike Google's sign-in, which signs the user in to a real Google account through Google's
     * servers, this stub signs in any typed address that matches the pattern below, without a
     * password or any check that the account exists.
     */
    private void signIn() {
        String address = email.getText().toString().trim();
        if (!address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            email.setError("Enter an e-mail address");
            return;
        }
        Intent options = getIntent();
        try {
            GoogleSignInAccount account = GoogleSignInAccount.signIn(address, name.getText().toString().trim(),
                    photo.getText().toString().trim(), options.getStringArrayExtra(GoogleSignInOptions.EXTRA_SCOPES),
                    options.getStringExtra(GoogleSignInOptions.EXTRA_ID_TOKEN_CLIENT),
                    options.getStringExtra(GoogleSignInOptions.EXTRA_SERVER_CLIENT));
            GoogleSignIn.save(this, account);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, account.toJson()));
        } catch (JSONException e) {
            email.setError(e.getMessage());
            return;
        }
        finish();
    }
}
