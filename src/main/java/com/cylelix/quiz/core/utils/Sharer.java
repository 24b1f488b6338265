/*
 * Singleton that starts contact and sharing flows from an activity. sendContactMail opens a mail
 * composer addressed to the configured contact address and fills the body with a diagnostic block.
 * shareApplication shows a dialog listing only the channels whose flags are enabled in the quiz
 * configuration. Each share method fills an Intent from localized templates with placeholders,
 * then either starts it or shows a localized error alert. initSharer must run first:
 * sharedInstance() otherwise returns null, and the stored context supplies strings and the package
 * manager.
 */
package com.cylelix.quiz.core.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.cylelix.quiz.core.PlatformDescription;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ApplicationConfiguration;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.localization.LocalizationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Sharer {

    private static Sharer sharedInstance;
    private Context context;

    public static void initSharer(Context context)
    {
        // Replaces any earlier instance; the context kept here is used for resources and package
        // queries.
        sharedInstance = new Sharer(context);
    }

    private Sharer(Context context)
    {
        this.context = context;
    }


    public static Sharer sharedInstance()
    {
        return sharedInstance;
    }

    public void sendContactMail(Activity activity)
    {
        // ACTION_SENDTO with a mailto URI resolves only to mail apps; the recipient comes from the
        // contactMail configuration key.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", (String) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("contactMail"), null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        emailIntent.putExtra(Intent.EXTRA_TEXT, contactMailContent());
        // When no app can handle the intent, a localized error alert is shown instead of starting
        // an activity.
        if (IntentChecker.isIntentAvailable(activity, emailIntent))
        {
            activity.startActivity(Intent.createChooser(emailIntent, LocalizationManager.sharedInstance().localizedString("globals.chooseApplication.caption")));
        }
        else
        {
            AlertsUtils.sharedInstance().showAlertError(activity, LocalizationManager.sharedInstance().localizedString("MainActivity.noMailClientFoundError.message"));
        }

    }

    private String contactMailContent()
    {
        // Stays "UNKNOWN" if the package lookup throws, so the diagnostic block is still produced.
        String appVersion = "UNKNOWN";
        try
        {
            // Yields "versionName-versionCode", for example "2.1-34"; the package info is fetched
            // once for each field.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName+"-"+context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionCode;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        String result = "";
        // The opening newline leaves an empty line above the separator for the user's own message.
        result += "\n";
        result += "----------------------------\n";
        result += "Diagnostic information\n";
        result += "Application : "+context.getString(R.string.app_name)+" - "+appVersion+"\n";
        result += "Language : "+ Locale.getDefault().toString()+"\n";
        result += "System : "+ "Android " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK_INT + "\n";
        result += "Device : "+ Build.MODEL + " " + Build.PRODUCT + "\n";
        result += "\n";
        result += "Platform version : "+ PlatformDescription.TOM_PLATFORM_VERSION+"\n";
        result += "Release name : "+ PlatformDescription.TOM_RELEASE_NAME+"\n";
        // Data version is read from the current Training and App ID from ApplicationConfiguration,
        // so both must be available when the mail is built.
        result += "Data version : "+ Training.currentTraining().getVersion()+"\n";
        result += "App ID : "+ ApplicationConfiguration.sharedInstance().serverApplicationID()+"\n";
        result += "----------------------------\n\n";
        return result;
    }

    public void shareApplication(final Activity activity)
    {
        // Captions and actions are appended in pairs, so index i of one list always matches index
        // i of the other.
        final List<CharSequence> sharingMethodsList = new ArrayList<CharSequence>();
        final List<Runnable> sharingMethodsRunnables = new ArrayList<Runnable>();

        // Each flag goes through toString() and then parseBoolean, so a Boolean true and the
        // string "true" (in any case) both enable the channel; "yes" or "1" count as false.
        if(Boolean.parseBoolean(ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.enableFacebookSharing").toString())) {
            sharingMethodsList.add(LocalizationManager.sharedInstance().localizedString("globals.sharing.facebook"));
            sharingMethodsRunnables.add(new Runnable() {
                @Override
                public void run() {
                    shareUsingFacebook(activity);
                }
            });
        }

        if(Boolean.parseBoolean(ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.enableTwitterSharing").toString())) {
            sharingMethodsList.add(LocalizationManager.sharedInstance().localizedString("globals.sharing.twitter"));
            sharingMethodsRunnables.add(new Runnable() {
                @Override
                public void run() {
                    shareUsingTwitter(activity);
                }
            });
        }
        if(Boolean.parseBoolean(ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.enableMailSharing").toString())) {
            sharingMethodsList.add(LocalizationManager.sharedInstance().localizedString("globals.sharing.mail"));
            sharingMethodsRunnables.add(new Runnable() {
                @Override
                public void run() {
                    shareUsingMail(activity);
                }
            });
        }
        if(Boolean.parseBoolean(ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.enableMessageSharing").toString())) {
            sharingMethodsList.add(LocalizationManager.sharedInstance().localizedString("globals.sharing.message"));
            sharingMethodsRunnables.add(new Runnable() {
                @Override
                public void run() {
                    shareUsingMessage(activity);
                }
            });
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The -1 leaves no row preselected. If every flag is off, the dialog shows only its title
        // with no choices.
        builder.setTitle(LocalizationManager.sharedInstance().localizedString("RankingViewController.chooseSharingMethod.caption"))
                .setSingleChoiceItems(sharingMethodsList.toArray(new CharSequence[0]), -1, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // which is the clicked row's index, so it picks the Runnable appended
                        // together with that caption; the share starts before the dialog is
                        // dismissed.
                        sharingMethodsRunnables.get(which).run();
                        dialog.dismiss();
                    }
                }).create().show();
    }

    private void shareUsingFacebook(Activity activity)
    {
        // A plain-text share whose only content is the configured application URL.
        Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
        targetedShareIntent.setType("text/plain");
        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, (String) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.sharingApplicationURL"));
        boolean found = false;
        // Pins the intent to the first matching activity whose lower-cased package name starts
        // with the Facebook app's package prefix.
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(targetedShareIntent, 0);
        for (ResolveInfo info : resInfo)
        {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana"))
            {
                targetedShareIntent.setPackage(info.activityInfo.packageName);
                found = true;
                break;
            }
        }
        // Without that app, the fallback opens the Facebook web sharer in a view intent, with the
        // application URL appended as its u parameter.
        if(!found)
        {
            String url = "https://www.facebook.com/sharer/sharer.php?u="+ ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.sharingApplicationURL");
            targetedShareIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        }

        activity.startActivity(targetedShareIntent);
    }

    private void shareUsingTwitter(Activity activity)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        HashMap<String,String> dataMap = new HashMap<String,String>();
        dataMap.put("APP_NAME", context.getString(R.string.app_name));
        dataMap.put("PSEUDO", User.currentUser().getLogin());
        // The template's APP_NAME and PSEUDO placeholders are filled with the app name and the
        // current user's login.
        String text = LocalizationManager.sharedInstance().localizedStringWithPlaceholders("RankingViewController.twitterSharing.content", dataMap);
        shareIntent.putExtra(Intent.EXTRA_TEXT,  text);
        shareIntent.setType("text/plain");

        boolean found = false;
        // MATCH_DEFAULT_ONLY keeps only activities accepting the default category, which is what
        // startActivity resolves implicit intents against.
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : resInfo)
        {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android"))
            {
                shareIntent.setPackage(info.activityInfo.packageName);
                found = true;
                break;
            }
        }

        // If the Twitter app is not found, the user picks any compatible app from a chooser.
        if(!found)
        {
            shareIntent = Intent.createChooser(shareIntent, LocalizationManager.sharedInstance().localizedString("globals.chooseApplication.caption"));
        }
        activity.startActivity(shareIntent);
    }

    private void shareUsingMail(Activity activity)
    {
        // The mailto URI has an empty recipient, so the user chooses who receives the mail.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,Uri.fromParts("mailto", "", null));
        // The subject template needs only APP_NAME; the content map also supplies SHARING_URL and
        // PSEUDO.
        HashMap<String,String> dataMapSubject = new HashMap<String,String>();
        dataMapSubject.put("APP_NAME", context.getString(R.string.app_name));
        HashMap<String,String> dataMapContent = new HashMap<String,String>();
        dataMapContent.put("APP_NAME", context.getString(R.string.app_name));
        dataMapContent.put("SHARING_URL", (String) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.sharingApplicationURL") );
        dataMapContent.put("PSEUDO", User.currentUser().getLogin());

        String subject = LocalizationManager.sharedInstance().localizedStringWithPlaceholders("RankingViewController.mailSharing.subject", dataMapSubject);
        String content = LocalizationManager.sharedInstance().localizedStringWithPlaceholders("RankingViewController.mailSharing.content", dataMapContent);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, content);
        if (IntentChecker.isIntentAvailable(activity, emailIntent))
        {
            activity.startActivity(Intent.createChooser(emailIntent, LocalizationManager.sharedInstance().localizedString("globals.chooseApplication.caption")));
        }
        else
        {
            AlertsUtils.sharedInstance().showAlertError(activity, LocalizationManager.sharedInstance().localizedString("MainActivity.noMailClientFoundError.message"));
        }
    }

    private void shareUsingMessage(Activity activity)
    {
        // ACTION_VIEW on a bare "sms:" URI opens an SMS composer; the sms_body extra pre-fills the
        // text.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(Uri.parse("sms:"));
        HashMap<String,String> dataMapContent = new HashMap<String,String>();
        dataMapContent.put("APP_NAME", context.getString(R.string.app_name));
        dataMapContent.put("SHARING_URL",(String) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.sharingApplicationURL"));
        dataMapContent.put("PSEUDO", User.currentUser().getLogin());

        String content = LocalizationManager.sharedInstance().localizedStringWithPlaceholders("RankingViewController.messageSharing.content", dataMapContent);
        sendIntent.putExtra("sms_body", content);

        // startIntentIfAvailable both checks and starts the intent; a false result means no app
        // could handle it.
        if( !IntentChecker.startIntentIfAvailable(activity, sendIntent))
        {
            AlertsUtils.sharedInstance().showAlertError(activity, LocalizationManager.sharedInstance().localizedString("MainActivity.cannotSendSMS.message"));
        }
    }

}
