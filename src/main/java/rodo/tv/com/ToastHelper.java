/*
 * Holds three public mode constants and a helper that shows a message as a short-duration toast.
 */
package rodo.tv.com;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    public static int MODE_ONE = 1;
    public static int MODE_TWO = 2;
    public static int MODE_THREE = 3;

    public static void showToast(Context context, String message) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

    }
}
