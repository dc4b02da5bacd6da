/*
 * Runs three independent static checks on the running app's identity, each returning false on
 * failure and reporting unexpected exceptions to CrashLogger: whether more than one of a fixed set
 * of Base64-encoded package names is installed, whether a signing certificate's digest matches a
 * listed value, and whether the app's own package name matches fixed expected names. The methods
 * share no state and can be called in any order.
 */
package app.clone;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import app.tracking.CrashLogger;

public class AppVerifier {
    private static final String TAG = "e";

    /**
     * Returns true only when more than one of the listed package names is installed; with two
     * entries, both must be present.
     */
    public static boolean hasPackageVariants(Context ctx) {
        final String[] appPackageNames = {
                "emEuY28uaW52ZW50aXQubXhnYWxheHl3YXJz",
                "emEuY28uaW52ZW50aXQubXhnYWxheHl3YXJzLmh1YXdlaQ=="
        };

        int nPresent = 0;
        final PackageManager pm = ctx.getPackageManager();
        for (String base64AppPackageName : appPackageNames) {
            try {
                // On API 24 and later, disabled packages are matched too, so a disabled install
                // still counts as present.
                int flags = Build.VERSION.SDK_INT >= 24 ? PackageManager.MATCH_DISABLED_COMPONENTS |
                        PackageManager.GET_META_DATA : PackageManager.GET_META_DATA;
                byte[] bytes = Base64.decode(base64AppPackageName, Base64.DEFAULT);
                final String appPackageName = new String(bytes, StandardCharsets.UTF_8);
                // The returned info is unused; the call serves only to throw NameNotFoundException
                // for a package that is not installed, which skips the increment.
                pm.getPackageInfo(appPackageName, flags);
                ++nPresent;
            } catch (PackageManager.NameNotFoundException pnf) {
                //Ignore
            } catch (Exception e) {
                CrashLogger.recordException(e);
            }
        }

        boolean result =  nPresent > 1;
        return result;
    }

    /**
     * Returns true as soon as any signing certificate's SHA-1 digest, Base64-encoded without line
     * wrapping, equals a listed value; no match or any exception gives false.
     */
    public static boolean hasValidSignature(Context ctx) {
        final String[] authenticSignatures = {
                "X32iNH/2pr+hJQ3MaZ8gLSSMZUg="
        };

        PackageInfo packageInfo = null;
        try {
            packageInfo = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // NO_WRAP keeps a trailing newline out of the encoded digest so the string
                // comparison can match.
                final String signatureDigest = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                for (String authenticDigest : authenticSignatures) {
                    if (signatureDigest.equals(authenticDigest)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to get app signature", e);
            CrashLogger.recordException(e);
        }
        return false;
    }

    /**
     * Returns true only when the context's package name equals both the literal name and the
     * Base64-decoded name; a null name, a mismatch or a decode failure gives false.
     */
    public static boolean isOwnPackage(Context ctx) {
        String packageName = ctx.getPackageName();
        if (packageName == null) {
            return false;
        }

        String actualPackageName = "example.studio.spacegame";
        if (!packageName.equals(actualPackageName)) {
            return false;
        }

        final String encodedOwnPackageName = "emEuY28uaW52ZW50aXQubXhnYWxheHl3YXJz";
        try {
            final byte[] bytes = Base64.decode(encodedOwnPackageName, Base64.DEFAULT);
            final String ownPackageName = new String(bytes, StandardCharsets.UTF_8);
            boolean result = packageName.equals(ownPackageName);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Unable to decode package name", e);
            CrashLogger.recordException(e);
            return false;
        }
    }
}
