package com.ixnora.BabysFirstApp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.util.List;

/***
 * This class is used to helps with implementing a trial software model
 */
public class TrialHelper {

    private long trialLength = 432000000;  // 5 Days Milliseconds
    private Context mContext = null;
    private String filename = "";

    /***
     * Constructor
     * @param c The context
     * @param filename The name of the file to store the expiration date in (without the path)
     * @param trialLength The length of the trial in Milliseconds
     */
    public TrialHelper(Context c, String filename, Long trialLength){
        mContext = c;
        this.filename = filename;
        this.trialLength = trialLength;
    }

    /***
     * Returns if the trial has expired
     * @return True is the trial has expired
     */
    public boolean getIsExpired(){
        Long fileExpireTime = Long.MAX_VALUE;

        // Get an appropriate file to write too
        File file;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            File fDir = new File(Environment.getExternalStorageDirectory(), "data");
            if (!fDir.exists())
                fDir.mkdirs();

            file = new File(fDir + File.separator + this.filename);
        }
        else {
            file = new File(mContext.getFilesDir(), this.filename);
        }

        // Get the Expire date from the file
        if (file != null) {
            try {
                if (file.exists()) {
                    BufferedReader reader = new BufferedReader(new FileReader(file));
                    // An empty file gives a null line, which throws here; the exception leaves
                    // fileExpireTime at Long.MAX_VALUE, so only the preference time counts.
                    fileExpireTime = decrypt(reader.readLine());
                    reader.close();
                }
                else{
                    FileOutputStream fos = new FileOutputStream(file);
                    OutputStreamWriter osw = new OutputStreamWriter(fos);
                    // The first call starts the trial, and the file and the preference each record
                    // their own expiry time.
                    fileExpireTime = System.currentTimeMillis() + this.trialLength;
                    osw.write(encrypt(fileExpireTime));
                    osw.close();
                    fos.close();

                    System.out.println("Trial File created");
                }
            } catch (Exception e) {
                System.err.println("Error in reading/writing from Trial File");
                e.printStackTrace();
            }

        }

        // Get the Expire date from the Shared Prefs (and initialize if necessary)
        Long sharedPrefExpireTime = PreferenceManager.getDefaultSharedPreferences(mContext).getLong("expireTime", 0);
        // Zero stands for "not yet stored".
        if (sharedPrefExpireTime.equals(Long.valueOf(0))){
           sharedPrefExpireTime = System.currentTimeMillis() + this.trialLength;;
           PreferenceManager.getDefaultSharedPreferences(mContext).edit().putLong("expireTime", sharedPrefExpireTime).commit();
        }

        Long currentTime = System.currentTimeMillis();
        // The earlier of the two expiry times wins, so losing or resetting one store does not
        // extend the trial.
        return ((currentTime >= Math.min(fileExpireTime, sharedPrefExpireTime)));
    }

    /***
     * A very simple encrypter to help deter users during the trial period
     * @param expireDate The date to encode
     * @return Encoded date (in a string)
     */
    private String encrypt(long expireDate){
        // Reads the decimal digits of the binary form as a decimal number, then writes that in
        // base 9. Example: 5 becomes "101", read as one hundred and one, which is "122" in base 9.
        BigInteger dateBinHex = new BigInteger(new BigInteger(String.valueOf(expireDate)).toString(2));
        StringBuilder dateNonary = new  StringBuilder(dateBinHex.toString(9));

        // Encode the nonary with a simple substritution cipher
        for (int i = 0; i < dateNonary.length(); i++){
            // Shifts each digit by a position-dependent offset; decrypt must subtract exactly the
            // same (i * 7) % 85 for the same index.
            dateNonary.setCharAt(i, (char) (dateNonary.charAt(i) - 15 + ((i * 7) % 85)));
        }

        return dateNonary.toString();
    }

    /***
     * A very simple decrypter to help deter users during the trial period
     * @param encoded Encoded date to be decrypted
     * @return Date (in a long)
     */
    private long decrypt(String encoded){
        StringBuilder encodedNonary = new StringBuilder(encoded);
        // Decode the nonary with a simple substritution cipher
        for (int i = 0; i < encodedNonary.length(); i++){
            encodedNonary.setCharAt(i, (char) (encodedNonary.charAt(i) + 15 - ((i * 7) % 85)));
        }

        BigInteger expireDateHex = new BigInteger(encodedNonary.toString(), 9);
        // Reverses encrypt: the base-9 value's decimal digits are read as binary.
        BigInteger expireDate = new BigInteger(String.valueOf(expireDateHex), 2);

        return expireDate.longValue();
    }

    public boolean checkKeyInstalled (String URI){
        PackageManager pm = mContext.getPackageManager();
        try{
            pm.getPackageInfo(URI, PackageManager.GET_ACTIVITIES);
        }
        catch (Exception e){
            // If no package has that name, the string is tried as an intent action, and true is
            // returned if any activity handles it.
            Intent i = new Intent(URI);
            List<ResolveInfo> installed = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
            return (installed.size() > 0);
        }
        return true;
    }

}
