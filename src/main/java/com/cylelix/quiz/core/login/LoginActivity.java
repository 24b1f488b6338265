/*
 * Login screen that checks the login and password locally, sends them with
 * LoginServerConnection.logUser, and on success finishes with USER_LOGGED_RETURN_CODE for the
 * calling activity. Colors, background and whether the forgotten-password link appears come from
 * ConfigurationManager in onCreate. All visible texts come from LocalizationManager in onResume.
 * Recovering a forgotten password runs askForCredentials, which loops through notifyIncorrectLogin
 * while the input is empty and otherwise calls resetCredentials to ask the server and show the
 * returned email. Pressing back asks for confirmation, then finishes with CLOSED_RETURN_CODE.
 */
package com.cylelix.quiz.core.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.okhttp.Response;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.connections.LoginServerConnection;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.AlertsUtils;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Result codes passed to setResult just before finish, so the caller can tell a dismissed
     * screen (0) from a successful login (51).
     */
    public static final int CLOSED_RETURN_CODE = 0;
    public static final int USER_LOGGED_RETURN_CODE = 51;
    public static final int USER_SHOULD_LOGIN_REQUEST_CODE = 1;

    /**
     * Key read inside the "response" object of the forgotten-credentials reply to get the address
     * shown to the user.
     */
    public static final String EMAIL_KEY = "email";

    /**
     * Kept as fields because onResume re-localizes them and the editor listeners and login() read
     * them after onCreate.
     */
    private TextView loginTitleTextView;
    private EditText loginTextView;
    private EditText passwordTextView;
    private TextView forgottenPasswordTextView;

    private ImageView backgroundImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        loginTitleTextView = (TextView) findViewById(R.id.activity_login_title_textview);
        loginTitleTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("navigationBar.color.text"));

        Button loginButton = (Button) findViewById(R.id.activity_login_login_button);
        loginButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.text"));

        loginTextView = (EditText) findViewById(R.id.activity_login_login_textview);
        passwordTextView = (EditText) findViewById(R.id.activity_login_password_textview);
        forgottenPasswordTextView = (TextView) findViewById(R.id.activity_login_forgotten_password_textview);
        // The configuration value is cast and unboxed to boolean. When it is false, GONE removes
        // the link from the layout so it also takes no space.
        if ((boolean) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("forgottenPasswordEnabled")) {
            forgottenPasswordTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("login.color.passwordForgotten"));
        }
        else {
            forgottenPasswordTextView.setVisibility(View.GONE);
        }

        backgroundImageView = (ImageView) findViewById(R.id.activity_login_background_imageview);

        // A non-empty drawable name from the configuration replaces the default background; an
        // empty name selects main_background.
        if (((String) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("specialLoginScreenBackground")).length() > 0) {
            String logoResourceName = (String) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("specialLoginScreenBackground");
            // The drawable is resolved by name at runtime, so the configured string must match a
            // drawable resource name in this package.
            int logoResourceId = getResources().getIdentifier(logoResourceName, "drawable", getPackageName());
            backgroundImageView.setImageDrawable(getResources().getDrawable(logoResourceId));
        }
        else {
            int logoResourceId = getResources().getIdentifier("main_background", "drawable", getPackageName());
            backgroundImageView.setImageDrawable(getResources().getDrawable(logoResourceId));
        }

        // The keyboard action on the login field moves focus to the password field. Returning
        // false leaves the event unconsumed, so default handling still runs.
        loginTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                passwordTextView.requestFocus();
                return false;
            }
        });

        // The keyboard action on the password field submits the form as the button does. The null
        // view is harmless because login() never reads its parameter.
        passwordTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                login(null);
                return false;
            }
        });
    }

    /**
     * Texts are set here instead of onCreate so they are read again each time the screen comes
     * back, picking up a language change made elsewhere in the meantime.
     */
    @Override
    public void onResume() {
        super.onResume();

        loginTitleTextView.setText(LocalizationManager.sharedInstance().localizedString("LoginViewController.title"));

        loginTextView.setHint(LocalizationManager.sharedInstance().localizedString("LoginViewController.login.placeholder"));
        passwordTextView.setHint(LocalizationManager.sharedInstance().localizedString("LoginViewController.password.placeholder"));
        forgottenPasswordTextView.setText(LocalizationManager.sharedInstance().localizedString("LoginViewController.forgottenPassword.button.title"));

        // The button is not kept in a field, so it is looked up again to set its caption.
        Button loginButton = (Button) findViewById(R.id.activity_login_login_button);
        loginButton.setText(LocalizationManager.sharedInstance().localizedString("LoginViewController.login.caption"));
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly. "Yes" sets CLOSED_RETURN_CODE and finishes;
        // "No" has a null listener, so it only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                .setMessage(LocalizationManager.sharedInstance().localizedString("MainActivity.exit.application.message"))
                .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(CLOSED_RETURN_CODE);
                        finish();
                    }
                })
                .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.no"), null)
                .show();
    }

    /**
     * The public (View) signature fits a layout onClick handler. notifyIncorrectLogin also calls
     * it with null to reopen the popup. The content view is inflated without a parent because the
     * dialog hosts it.
     */
    public void askForCredentials(View view) {
        View popupContentView = getLayoutInflater().inflate(R.layout.dialog_textview_input, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(LocalizationManager.sharedInstance().localizedString("LoginViewController.popup.credentials.title"))
                .setMessage(LocalizationManager.sharedInstance().localizedString("LoginViewController.popup.credentials.message"))
                .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                .setView(popupContentView);
        // Declared final so the OK listener can read the typed text when it is clicked.
        final TextView inputView = (TextView) popupContentView.findViewById(R.id.dialog_textview_input_textview);
        builder
                .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty entry shows a notice whose OK reopens this popup. The user
                        // therefore cycles until they type something or cancel one of the two
                        // dialogs.
                        if (inputView.getText().length() == 0) {
                            notifyIncorrectLogin();
                        }
                        else {
                            resetCredentials(inputView.getText().toString());
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Tells the user the identifier was empty. OK goes back to askForCredentials and Cancel ends
     * the forgotten-password flow.
     */
    private void notifyIncorrectLogin() {
        new AlertDialog.Builder(this)
                .setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                .setMessage(LocalizationManager.sharedInstance().localizedString("LoginViewController.credentialEmpty.message"))
                .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        askForCredentials(null);
                    }
                })
                .create()
                .show();
    }

    /**
     * Asks the server to handle a forgotten password for the given login. The result is shown only
     * in alerts, and the finally callback has nothing to clean up.
     */
    private void resetCredentials(String login) {
        LoginServerConnection.askForForgottenCredentials(login,
                new ServerConnectionRequestSuccessAction() {
                    @Override
                    public void execute(ServerConnectionRequest request, JSONObject object, Response response) {
                        // optJSONObject returns null when "response" is absent or not an object,
                        // and in that case no alert is shown at all.
                        JSONObject userObject = object.optJSONObject("response");
                        if (userObject != null) {
                            String email = "";
                            try {
                                // getString throws when the key is missing or null. The catch
                                // leaves email as "", so the message still appears, just without
                                // an address.
                                email = userObject.getString(EMAIL_KEY);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String message = LocalizationManager.sharedInstance().localizedString("LoginViewController.resetCredentials.message") + " " + email;
                            AlertsUtils.sharedInstance().showAlertInfo(LoginActivity.this, message);
                        }
                    }
                },
                new ServerConnectionRequestErrorAction() {
                    @Override
                    public void execute(ServerConnectionRequest request, Response response, String rawResponse, Exception e) {
                        // A 404 status means no user matches the login. Any other status, or a
                        // null response after a transport failure, gets the generic network error.
                        if (response != null && response.code() == 404) {
                            String message = LocalizationManager.sharedInstance().localizedString("LoginViewController.userNotFound.message");
                            AlertsUtils.sharedInstance().showAlertInfo(LoginActivity.this, message);
                        }
                        else {
                            String message = LocalizationManager.sharedInstance().localizedString("globals.standard.network.error.message");

                            AlertsUtils.sharedInstance().showAlertError(LoginActivity.this, message);
                        }


                    }
                },
                new ServerConnectionRequestFinallyAction() {
                    @Override
                    public void execute(ServerConnectionRequest request) {

                    }
                });
    }

    /**
     * Validation checks the login first, then the password, so at most one missing-field error
     * appears per attempt. The request is sent only when both are non-empty.
     */
    public void login(View view) {
        if (loginTextView.getText().length() == 0) {
            String message = LocalizationManager.sharedInstance().localizedString("LoginViewController.loginMissing.message");
            AlertsUtils.sharedInstance().showAlertError(this, message);
        }
        else if (passwordTextView.getText().length() == 0) {
            String message = LocalizationManager.sharedInstance().localizedString("LoginViewController.passwordMissing.message");
            AlertsUtils.sharedInstance().showAlertError(this, message);
        }
        else {
            // The final two arguments make the dialog indeterminate and not cancelable. The user
            // cannot dismiss it, so it closes only in the finally callback.
            final ProgressDialog progressDialog = ProgressDialog.show(
                    LoginActivity.this,
                    LocalizationManager.sharedInstance().localizedString("globals.info"),
                    LocalizationManager.sharedInstance().localizedString("globals.loading"),
                    true,
                    false);
            progressDialog.show();

            LoginServerConnection.logUser(
                    loginTextView.getText().toString(),
                    passwordTextView.getText().toString(),
                    new ServerConnectionRequestSuccessAction() {
                        @Override
                        public void execute(ServerConnectionRequest request, JSONObject object, Response response) {
                            // Any successful reply counts as a login; the body is not inspected
                            // before returning USER_LOGGED_RETURN_CODE.
                            setResult(USER_LOGGED_RETURN_CODE);
                            finish();
                        }
                    },
                    new ServerConnectionRequestErrorAction() {
                        @Override
                        public void execute(ServerConnectionRequest request, Response response, String rawResponse, Exception e) {
                            String message;
                            // A 401 status means the server rejected the credentials. Every other
                            // failure, including a null response, gets the generic update-failure
                            // text.
                            if (response != null && response.code() == 401) {
                                message = LocalizationManager.sharedInstance().localizedString("LoginViewController.wrongCredentials.message");
                            }
                            else {
                                message = LocalizationManager.sharedInstance().localizedString("globals.error.dataUpdateDidFail.message");
                            }
                            AlertsUtils.sharedInstance().showAlertInfo(LoginActivity.this, message);
                        }
                    },
                    new ServerConnectionRequestFinallyAction() {
                        @Override
                        public void execute(ServerConnectionRequest request) {
                            // The finally callback follows both success and error, so the progress
                            // dialog closes on either path.
                            progressDialog.dismiss();
                        }
                    });
        }
    }

}
