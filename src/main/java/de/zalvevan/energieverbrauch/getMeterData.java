/*
 * Fetches the latest meter reading for one user from a web server and decodes meter numbers.
 * getServerData either fills placeholder values when userID is 0 or calls connectServer.
 * connectServer POSTs the user ID plus a hash that generateHash derives from user name and
 * password, reads the reply and hands it to extractValues, which fills the public fields.
 * resultCode and resultString report the outcome: 200 on success, 0 when no user is set and
 * negative values for failures. checkIfDataActual and getMeterNumber then work on the stored
 * valueTime and meterID, and the network calls block, so callers run them off the main thread.
 */
package de.zalvevan.energieverbrauch;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class getMeterData implements ThreadFactory {

    // statistic values
    public String valueTime = ""; // User Time of Value
    public String serverTime = ""; // Server Time of Value
    public String meterIP = ""; // Ip of the meter
    public String meterName = ""; // Name of the meter
    public String meterID = ""; // Meternumber of the meter

    /**
     * Outcome of the last fetch. Codes: -1 empty reply; -2 and -3 read errors; -4 post error, no
     * readings or a non-200 server code; -5 reply not JSON.
     */
    public String resultString = "";
    /**
     * Scratch value for the last raw grid reading before division by 1000.
     */
    public long meterValue = 0;
    public int resultCode = 0;

    //actual data
    public int actualFromGrid1 = 0;
    /**
     * Only actualFromGrid1 and actualIntoGrid1 are set from server data; these are only reset.
     */
    public int actualFromGrid2 = 0;
    public int actualFromGrid3 = 0;
    public int actualIntoGrid1 = 0;

    public int voltageL1 = 0;
    public int voltageL2 = 0;
    public int voltageL3 = 0;

    public int currentL1 = 0;
    public int currentL2 = 0;
    public int currentL3 = 0;

    public int frequency = 0;

    private String user;
    private String userPW;
    public int userID;

    private String TargetServerURL = "";
    /**
     * Fixed action sent as a query parameter.
     */
    private String action = "getLast";   // server action

    /**
     * Raw reply body, "empty" until a reply has been read.
     */
    public String returnData;

    public getMeterData(int userId, String username, String userPW, String DefaultUrl) {
        userID = userId;
        user = username;
        this.userPW = userPW;
        returnData = "empty";

        // Gives <DefaultUrl>/getAPPdata.php?action=getLast; the user ID goes only in the POST body
        // here.
        TargetServerURL = DefaultUrl + "/getAPPdata.php?action=" + action;
    }

    public void getServerData() {
        // A user ID of 0 means no user: placeholders are set and no request is made.
        if (userID != 0) {
            connectServer();
        } else {
            valueTime = "No data." ;
            serverTime = "No Data";
            meterIP = "0.0.0.0";
            meterName = "Unbekannt";
            meterID = "";
            resultCode = 0;
            resultString = "Kein Nutzer eigestellt.";

            //actual data
            actualFromGrid1 = 0;
            actualFromGrid2 = 0;
            actualFromGrid3 = 0;
            actualIntoGrid1 = 0;

            voltageL1 = 0;
            voltageL2 = 0;
            voltageL3 = 0;

            currentL1 = 0;
            currentL2 = 0;
            currentL3 = 0;

            frequency = 0;
        }
    }

    @Override
    public Thread newThread(Runnable r) {
        // Each task gets a plain thread with default settings.
        return new Thread(r);
    }

    /**
     * Blocks on the network, up to 8 s to connect and 5 s per read.
     */
    public void connectServer() {
        String urlParameters;
        HttpURLConnection myConnection = null;

        try {
            URL url = new URL(TargetServerURL);

            myConnection = (HttpURLConnection) url.openConnection();
            // setDoOutput lets the request carry a body, which is how the form data is sent.
            myConnection.setDoOutput(true);
            myConnection.setRequestMethod("POST");
            myConnection.setRequestProperty("Accept-Charset", "UTF-8");
            myConnection.setReadTimeout(5000);
            myConnection.setConnectTimeout(8000);

            // POST Parameters
            String hashkey = generateHash();
            // Body looks like &hash=<40 hex digits>&userID=<id>; the leading & is part of what the
            // server receives.
            urlParameters = "&hash=" + hashkey + "&userID=" + userID;

            myConnection.connect();

            // post data to server complete
            DataOutputStream wr = new DataOutputStream(myConnection.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

        } catch (IOException ed) {
            // myConnection stays set if the failure came after openConnection, so the read step
            // below still runs and its outcome replaces this code.
            resultCode = -4;
            resultString = "Server Post Error.";
        }

        // Null only when new URL or openConnection threw, which leaves resultCode at -4 from
        // above.
        if (myConnection != null) {
            try {
                InputStream myStream = myConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(myStream));

                String zeile;
                returnData = "";
                // Cleared before reading; extractValues sets the final code.
                resultCode = 0;

                while ((zeile = reader.readLine()) != null) {
                    returnData += zeile;
                }

                // An empty body gives code -1; anything else must be JSON, which extractValues
                // checks.
                if (returnData.length() != 0) {
                    extractValues();
                } else {
                    resultCode = -1;
                    resultString = "Server read Error.";
                }
            } catch (MalformedURLException e) {
                resultCode = -2;
                resultString = "Server read Exception.";

            } catch (IOException | ArrayIndexOutOfBoundsException | JSONException e) {
                resultCode = -3;
                resultString = "Server IO Exception.";
            }
            myConnection.disconnect();
        } else {
            resultString = "Internet connection Error:" + TargetServerURL;
        }
    }

    /**
     * Expects an object with code, dtzip, dtzname, dtzid and a data array; code must be 200 and
     * the array non-empty. Each array element overwrites the same fields, so the values of the
     * last element are the ones that stay.
     */
    private void extractValues() throws JSONException {
        try {
            JSONObject json = new JSONObject(returnData);
            resultCode = json.getInt("code"); // Result code muss 200 sein
            if (resultCode == 200) {

                resultString = "Server OK.";

                meterIP = json.getString("dtzip");
                meterName = json.getString("dtzname");
                meterID = json.getString("dtzid");

                JSONArray readings = json.getJSONArray("data");
                if (readings.length()>0) {
                    // daten gefunden
                    for (int i = 0; i < readings.length(); i++) {
                        JSONObject reading = readings.getJSONObject(i);

                        valueTime = reading.getString("userDate");
                        serverTime = reading.getString("serverDate");
                        meterValue = reading.getLong("fromgrid");
                        // Integer division drops the remainder: 12345 becomes 12.
                        actualFromGrid1 = (int) (meterValue / 1000);
                        meterValue = reading.getLong("intogrid");
                        actualIntoGrid1 = (int) (meterValue / 1000);
                        voltageL1 = reading.getInt("ul1");
                        voltageL2 = reading.getInt("ul2");
                        voltageL3 = reading.getInt("ul3");
                        currentL1 = reading.getInt("il1");
                        currentL2 = reading.getInt("il2");
                        currentL3 = reading.getInt("il3");
                        frequency = reading.getInt("freq");
                    }
                } else {
                    // no data ?
                    resultCode = -4;
                    resultString = "Keine Daten vom Server.";
                }
            } else {
                // Any server code other than 200 is replaced by -4.
                resultCode = -4;
                resultString = "Server Verbindung abgelehnt.";
            }

        } catch (JSONException err) {
                // Missing keys or wrong types inside the reply also land here, and fields read
                // before the failing key keep their new values.
                resultCode = -5;
                resultString = "No JSON data received.";
        }
    }

    // seconds between value time and now; -1 no time, -2 parse error, -3 time is 0
    public long checkIfDataActual(){
        // Parses valueTime as uuuu-MM-dd HH:mm:ss in UTC and subtracts it from the current epoch
        // second. Example: a time 90 s in the past returns 90; the placeholder "No data." fails to
        // parse and returns -2.
        long diff = -1;
        if (valueTime != null) {
            try {
                long nowLong = System.currentTimeMillis() / 1000;

                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");
                LocalDateTime ldt = LocalDateTime.parse(valueTime, formatter);
                ZoneOffset zoneOffSet = ZoneOffset.UTC;
                long valueLong = ldt.atOffset(zoneOffSet).toEpochSecond();

                // Zero only when valueTime is exactly the epoch start in UTC.
                if (valueLong != 0) {
                    diff = nowLong - valueLong;
                } else {
                    diff = -3; // error valueLong is 0
                }
            } catch (Exception er) {
                diff = -2; //error on format ?
            }
        }
        return diff;
    }

    public void setNewUser(int userID, String username, String userPW, String DefaultUrl){
        this.userID = userID;
        this.user = username;
        this.userPW = userPW;
        // Unlike the constructor, this URL also carries &userID=<id>, in addition to the ID sent
        // in the body.
        TargetServerURL = DefaultUrl + "/getAPPdata.php?action=" + action + "&userID=" + userID;
    }

    //extraxt meter number from server response string with different Hexa code methods
    public String getMeterNumber(){
        String zählerNr;

        // IDs shorter than 10 characters aren't decoded.
        if (meterID.length() < 10) return "Convert-Error";

        // Each index points just past the first occurrence of its two-digit prefix; a missing
        // prefix gives -1 + 2 = 1, which falls outside every range below.
        int meterNoInt = meterID.indexOf("0A") + 2;
        int meterNoIskra = meterID.indexOf("09") + 2;
        int meterNoAmis = meterID.indexOf("06") + 2;
        int meterNoOld = meterID.indexOf("04") + 2;

         // 0A, 09 and 06 count only when the prefix starts at index 2 to 4 (index 4 to 6 after
         // it); 04 counts only when it starts at index 5 to 7. The checks run in this order, so
         // the first match wins.
         if (meterNoInt > 3 && meterNoInt < 7) {
            // ist Nr mit Präfix 0A
            zählerNr = getMeterNumber(meterNoInt);

        } else if (meterNoIskra > 3 && meterNoIskra < 7) {
                // ist Nr mit Präfix 09
                zählerNr = getMeterNumber(meterNoIskra);

        } else if (meterNoAmis > 3 && meterNoAmis < 7) {
                // ist Nr mit Präfix 06
                zählerNr = getIskraOld(meterNoAmis);

        } else if (meterNoOld > 6 && meterNoOld < 10) {
                // ist Nr mit Präfix 04
                zählerNr = getOldNumbers(meterNoOld);

        } else {
                // no valid number found
                zählerNr = "keine Zählernummer";
                // Fallback: the whole ID read as one hex number and written in decimal. If it
                // isn't hex, "keine Zählernummer" is returned.
                try {
                    BigInteger val = new BigInteger(meterID, 16);
                    zählerNr = val.toString();
                } catch (NumberFormatException e) {
                    // do nothing..
                }
            }

        return zählerNr;
    }

    private String getMeterNumber(int begin) {
        String meterNumber;
        String ASCdd1, ASCdd2, ASCdd3, ASCdd4, ASCdd8, InfoNr;

        // The hex digit at begin is skipped; only the one after it is kept. The whole decode reads
        // up to begin+18, giving InfoNr, a four-part code and an eight-digit number separated by
        // spaces.
        InfoNr = meterID.substring(begin + 1, begin + 2); //Info Number of server

        // Each hex pair is cast to the character with that code, e.g. 41 gives A.
        ASCdd1 = (char) Integer.parseInt(meterID.substring(begin + 2, begin + 4), 16)+"";
        ASCdd2 = (char) Integer.parseInt(meterID.substring(begin + 4,begin + 6), 16)+"";
        ASCdd3 = (char) Integer.parseInt(meterID.substring(begin + 6,begin + 8), 16)+"";
        // These two hex digits are copied as they are, not converted.
        ASCdd4 = meterID.substring(begin + 8,begin + 10);

        ASCdd8 = int2String(begin + 10, 8);

        meterNumber = InfoNr + " " + ASCdd1 + ASCdd2 + ASCdd3 + ASCdd4 + " " + ASCdd8;

        return meterNumber;
    }

    private String getIskraOld(int begin){
        String meterNumber;
        String ASCdd1, ASCdd2, ASCdd3;
        String number;

        // The result starts with a fixed "1 ", then three bytes as characters; reading covers
        // begin to begin+18.
        ASCdd1 = "1 " + (char) Integer.parseInt(meterID.substring(begin, begin + 2), 16);
        ASCdd2 = (char) Integer.parseInt(meterID.substring(begin + 2, begin + 4), 16) + "";
        ASCdd3 = (char) Integer.parseInt(meterID.substring(begin + 4, begin + 6), 16) + "";
        // Twelve hex digits as decimal. substring(5) drops the first five digits and throws
        // StringIndexOutOfBoundsException if the decimal has fewer than five.
        number = new BigInteger(meterID.substring(begin + 6, begin + 18), 16).toString();
        meterNumber = ASCdd1 + ASCdd2 + ASCdd3 + " " + number.substring(5); // drop the first 5 digits

        return meterNumber;
    }

    private String getOldNumbers(int begin) {
        String MeterNrOld = "";
        // begin+1 skips one more hex digit after the prefix; the rest of the ID is read as one hex
        // number.
        String SubMeterString = meterID.substring(begin + 1);

        // meterNumber = integer in Hexa Code
        BigInteger val = new BigInteger(SubMeterString, 16);
        // Decimal without padding, e.g. hex 4D2 gives 1234.
        MeterNrOld = val.toString();

        return MeterNrOld;
    }


    private String int2String(int begin, int length) {
        // helperfunction to convert hex int to String with leading zeros (8 positions)

        int meterIntValue;
        String meterID8 = "";

        // Integer.parseInt reads length hex digits at begin, and the lines below pad the decimal
        // to eight digits whatever length is: 000004D2 gives 1234 and then 00001234. Values with
        // eight or more digits are kept whole.
        meterIntValue = Integer.parseInt(meterID.substring(begin, length + begin), 16);

        if (meterIntValue < 10 && meterIntValue >= 0) meterID8 += ("0000000" + meterIntValue);
        if (meterIntValue < 100 && meterIntValue >= 10) meterID8 += ("000000" + meterIntValue);
        if (meterIntValue < 1000 && meterIntValue >= 100) meterID8 += ("00000" + meterIntValue);
        if (meterIntValue < 10000 && meterIntValue >= 1000) meterID8 += ("0000" + meterIntValue);
        if (meterIntValue < 100000 && meterIntValue >= 10000) meterID8 += ("000" + meterIntValue);
        if (meterIntValue < 1000000 && meterIntValue >= 100000) meterID8 += ("00" + meterIntValue);
        if (meterIntValue < 10000000 && meterIntValue >= 1000000) meterID8 += ("0" + meterIntValue);
        if (meterIntValue >= 10000000) meterID8 += (meterIntValue);

        return meterID8;
    }

    //----------------------------------------------------------------------------------------------
    // calculate CRC Hashkey from User and Password

    public String generateHash() {
        int crc; // CRC Hashkey value
        Integer[] tmp = new Integer[20];
        int usrPos, pwPos;
        // An empty user or password makes charAt(0) throw StringIndexOutOfBoundsException.
        int usrLength = user.length();
        int pwLength = userPW.length();
        int crcint;

        // The first pass feeds 20 bytes into the crc and saves each round's byte in tmp. The
        // second pass continues the same crc over tmp and emits 20 bytes as 40 lowercase hex
        // digits.
        crc = 0xFFFF;
        usrPos = 0;
        pwPos = 0;

        for (int i = 0; i < 20; i++) {
            // The two positions wrap independently: a 3-character user is read at 0,1,2,0,1,…
            // while the password keeps its own position.
            if (usrPos >= usrLength) usrPos = 0;
            if (pwPos >= pwLength) pwPos = 0;

            // Sum of the two character codes, kept to its low 8 bits.
            crcint = (user.charAt(usrPos++) + userPW.charAt(pwPos++)) & 255;
            crc = crc_one_byte(crc, crcint);
            tmp[i] = (crc + crcint) & 255;
        }

        // summarize crc values
        String calcCRC = "";
        for (int i = 0; i < 20; i++) {
            crc = crc_one_byte(crc, tmp[i]);
            crcint = (crc ^ tmp[i]) & 255;
            // Single hex digits are padded so each byte takes two characters: 10 becomes 0a.
            if (crcint < 16) calcCRC += "0";
            calcCRC = calcCRC + Integer.toHexString(crcint);
        }

        return calcCRC;
    }


    private int crc_one_byte(int crcint, int bsrint) {
        // helperfunction to calulate crc single byte crc
        int crc = crcint;
        int buffer = 0;
        int i, shift, crcp, crcc;

        // Reverses the low 8 bits of bsrint: 0x01 becomes 0x80 and 0x03 becomes 0xC0.
        for (i = 0; i < 8; ++i) {
            buffer <<= 1;
            if ((bsrint & 1) == 1) buffer |= 1;
            bsrint >>= 1;
        }

        // The reversed byte moves to bits 8 to 15. Each round tests bit 15 of crc XOR the next
        // data bit: when it is set, crc shifts left and is XORed with 0x1021; otherwise it only
        // shifts.
        shift = buffer << 8;
        for (i = 0; i < 8; i++) {
            crcp = crc ^ shift;
            crcc = 0x8000 & crcp;

            // crc isn't cut to 16 bits, but higher bits never reach bit 15, which alone steers
            // each step, and generateHash keeps only the low 8 bits of results.
            if (crcc == 0x8000) crc = 0x1021 ^ (crc << 1);
            else crc = (crc << 1);

            shift <<= 1;
        }

        return crc;
    }
}
