/*
 * Click listener for the promotions screen buttons. Action 0 starts another package's promotions
 * activity for a result, attaching a password-protected profile backup shared through this app's
 * file provider. Action 1 opens that package's store page. Any failure to start either one is
 * shown in an error dialog built from the exception.
 */
package it.valrevan.main;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;

import java.io.File;
import java.security.SecureRandom;

import unnamed.AppUtils;
import unnamed.DialogUtils;
import unnamed.ProfileBackup;

public final class PromotionsActivity$PromotionClickListener implements View.OnClickListener {
    public final int action;
    public final Object owner;

    public PromotionsActivity$PromotionClickListener(int i, Object obj) {
        this.action = i;
        this.owner = obj;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                try {
                    Intent intent = new Intent("com.example.vpnpro.promotions");
                    intent.setPackage("com.example.vpnpro");
                    intent.putExtra("sku", "sub.premium.promo1y");
                    // A failure at any step of the backup is swallowed here, and the intent is
                    // still sent, though without the backup extras that come after the failing
                    // step.
                    String password = null;
                    try {
                        // 16 random bytes, Base64 encoded without line breaks, give a one-time
                        // password of 24 characters.
                        SecureRandom source = new SecureRandom();
                        byte[] passwordBytes = new byte[16];
                        source.nextBytes(passwordBytes);
                        password = Base64.encodeToString(passwordBytes, Base64.NO_WRAP);
                        File cachePath = ((PromotionsActivity) this.owner).getCacheDir();
                        File tempPath = new File(cachePath, "backups");
                        // Old files in the backups cache folder are removed and the folder is
                        // recreated before the new backup is written.
                        AppUtils.deleteChildFiles(tempPath);
                        tempPath.mkdirs();
                        // The content authority is this package name plus .fileprovider, with the
                        // path backups/backup.bak matching the folder prepared above.
                        Uri tempFileUri = new Uri.Builder().scheme("content").authority(((PromotionsActivity) this.owner).getPackageName() + ".fileprovider").appendPath("backups").appendPath("backup.bak").build();
                        ProfileBackup profileBackup = ProfileBackup.INSTANCE;
                        profileBackup.writeBackup((PromotionsActivity) this.owner, tempFileUri, password);
                        intent.putExtra("backup_pwd", password);
                        intent.setDataAndType(tempFileUri, "application/octet-stream");
                        // 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving app read
                        // the backup through the content URI.
                        intent.setFlags(1);
                    } catch (Exception ignored2) {
                    }
                    ((PromotionsActivity) this.owner).startActivityForResult(intent, 1);
                    return;
                } catch (Exception e) {
                    PromotionsActivity promotionsActivity = (PromotionsActivity) this.owner;
                    String string = promotionsActivity.getString(R.string.error);
                    String message = e.getMessage();
                    if (message == null) {
                        message = e.toString();
                    }
                    DialogUtils.showError(promotionsActivity, string, message);
                    return;
                }
            case 1:
                try {
                    Intent intent2 = new Intent("android.intent.action.VIEW");
                    // Opens the store listing through the market scheme; if nothing handles it,
                    // startActivity throws and the error dialog shows.
                    intent2.setData(Uri.parse("market://details?id=com.example.vpnpro"));
                    ((PromotionsActivity) this.owner).startActivity(intent2);
                    return;
                } catch (Exception e2) {
                    PromotionsActivity promotionsActivity2 = (PromotionsActivity) this.owner;
                    String string2 = promotionsActivity2.getString(R.string.error);
                    String message2 = e2.getMessage();
                    if (message2 == null) {
                        message2 = e2.toString();
                    }
                    DialogUtils.showError(promotionsActivity2, string2, message2);
                    return;
                }
            default:
                // Any other action throws a NullPointerException.
                throw null;
        }
    }
}
