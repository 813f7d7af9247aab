/*
 * Sends an activation request as a form-encoded POST on a background thread and turns the server's
 * reply into a user message and the shared activated flag. Callers build the body with clearParams
 * and then addParam, call start2, wait until statusFlag turns true, and then read getResponse. run
 * stores the raw reply, keeps a copy in lastStatus, and pulls out the value after "status=". It
 * maps that value to a fixed message, and codes 1300 and 1301 are the only ones that set activated
 * to true.
 */
package app.game;

import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.stage.STA;

public final class ActivationClient implements Runnable
{
    /**
     * Static, so every instance shares one result; each run sets it, and any failure leaves it
     * false.
     */
    public static boolean activated = false;
    /**
     * Holds the raw reply body until run replaces it with the message to show. It holds the marker
     * "1" after a non-200 status and "2" after an exception.
     */
    private String responseText;
    /**
     * HTTP status of the last request, or -1 when the request threw.
     */
    private int responseCode;
    /**
     * Starts null, so clearParams must run before the first addParam, which calls equals on it.
     */
    private String requestBody;
    private String lastStatus;
    /**
     * Cleared when a request starts, set when its thread has ended.
     */
    public volatile boolean statusFlag;
    
    /**
     * statusFlag is cleared before the thread starts, so a caller that later sees it true knows
     * the current run has finished.
     */
    public final void start2() {
        this.statusFlag = false;
        new Thread(this).start();
    }
    
    /**
     * Throws NumberFormatException for text that is not a decimal integer, and run relies on that
     * to reach its failure branch.
     */
    private static int parseStatusCode(final String s) {
        Integer value;
        value = Integer.valueOf(s);
        return value;
    }
    
    public final String getResponse() {
        return this.responseText;
    }
    
    /**
     * Joins pairs with "&" after the first one. For example, addParam("a","1") then
     * addParam("b","2") gives "a=1&b=2". Names and values go in without encoding.
     */
    public final void addParam(final String s, final String s2) {
        if (!this.requestBody.equals("")) {
            this.requestBody = this.requestBody + "&";
        }
        this.requestBody = this.requestBody + s + "=" + s2;
    }
    
    public final void clearParams() {
        this.requestBody = "";
    }
    
    /**
     * Synchronized, so two runs on the same instance take turns instead of mixing their fields.
     */
    public final synchronized void run() {
        this.responseText = "";
        HttpConnection httpConnection = null;
        DataOutputStream dataOutputStream = null;
        InputStream inputStream = null;
        try {
            try {
                // The gateway "host:port" comes from the Game-Gateway property when it is set.
                final String gateway = STA.theApp.getAppProperty("Game-Gateway");
                // Without the property, the URL is built on the fixed default host and port.
                final String s = "http://" + (gateway != null ? gateway : "10.0.0.172" + ":" + "80") + "/" + "bizcontrol/OrderSingleGame";
                httpConnection = (HttpConnection)Connector.open(s);
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("X-Online-Host", "wap.portal.example");
                httpConnection.setRequestProperty("Accept", "*/*");
                httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Content-Length must match the bytes written, so it is taken from the encoded
                // array rather than from the string length.
                final byte[] bytes = this.requestBody.toString().getBytes();
                httpConnection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
                dataOutputStream = httpConnection.openDataOutputStream();
                dataOutputStream.write(bytes);
                dataOutputStream.close();
                this.responseCode = httpConnection.getResponseCode();
                if (this.responseCode == 200) {
                    inputStream = httpConnection.openInputStream();
                    // The body is read only when the server sends a positive length; otherwise the
                    // reply stays empty and later fails to parse.
                    final int n = (int)httpConnection.getLength();
                    if (n > 0) {
                        final byte[] array = new byte[n];
                        inputStream.read(array);
                        this.responseText = new String(array);
                    }
                }
                else {
                    // Any status other than 200 stores the marker "1" and keeps the code.
                    this.responseText = "1";
                }
            }
            catch (Exception ex) {
                this.responseCode = -1;
                this.responseText = "2";
            }
        }
        finally {
            try {
                if (httpConnection != null) {
                    httpConnection.close();
                }
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch (Exception ex3) {}
        }
        // Keeps the raw reply so the failure message can still show it after responseText is
        // overwritten.
        this.lastStatus = this.responseText;
        try {
            // The status code follows "status=" and ends at the next carriage return
            this.responseText.substring(this.responseText.indexOf("hRet=") + 5);
            // For a reply containing "status=1300\r\n", the code taken here is "1300". The short
            // markers "1" and "2", and replies with no carriage return after the code, make
            // substring throw and end in the catch block.
            final String substring = this.responseText.substring(this.responseText.indexOf("status=") + 7);
            final String trim;
            if ((trim = substring.substring(0, substring.indexOf("\r")).trim()).trim().equals("1300")) {
                ActivationClient.activated = true;
                this.responseText = "\u6fc0\u6d3b\u6210\u529f,\u672c\u6b21\u64cd\u4f5c\u6263\u8d390\u5143";
            }
            else if (trim.trim().equals("1301")) {
                ActivationClient.activated = true;
                this.responseText = "\u6fc0\u6d3b\u6210\u529f,\u672c\u6b21\u64cd\u4f5c\u672a\u6263\u8d39";
            }
            else if (trim.trim().equals("1312")) {
                ActivationClient.activated = false;
                this.responseText = "\u975e\u5957\u9910\u7528\u6237\uff0c\u8bf7\u5148\u8ba2\u8d2d\u5957\u9910";
            }
            else if (trim.trim().equals("1316")) {
                ActivationClient.activated = false;
                this.responseText = "\u8bf7\u786e\u8ba4\u60a8\u5df2\u7ecf\u5b9a\u8d2d\u4e86\u5305\u6708\u5957\u9910\u3002\u72b6\u6001\u7801\uff1a1316";
            }
            else if (trim.trim().equals("115")) {
                ActivationClient.activated = false;
                this.responseText = "\u60a8\u8fd8\u6ca1\u6709\u8ba2\u8d2d\u672c\u4e1a\u52a1\uff0c\u8bf7\u5148\u8ba2\u8d2d\u3002\u72b6\u6001\u7801\uff1a115";
            }
            else if (trim.trim().equals("118")) {
                ActivationClient.activated = false;
                this.responseText = "\u60a8\u5df2\u7ecf\u8ba2\u8d2d\u672c\u4e1a\u52a1\u3002\u72b6\u6001\u7801\uff1a118";
            }
            else if (trim.trim().equals("139")) {
                ActivationClient.activated = false;
                this.responseText = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u65e0\u6cd5\u4f7f\u7528\u672c\u4e1a\u52a1\u3002\u72b6\u6001\u7801\uff1a139";
            }
            else if (trim.trim().equals("140")) {
                ActivationClient.activated = false;
                this.responseText = "\u60a8\u6ca1\u6709\u70b9\u64ad\u672c\u4e1a\u52a1\u3002\u72b6\u6001\u7801\uff1a140";
            }
            else if (trim.trim().equals("141")) {
                ActivationClient.activated = false;
                this.responseText = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u65e0\u6cd5\u4f7f\u7528\u672c\u4e1a\u52a1\u3002\u72b6\u6001\u7801\uff1a141";
            }
            else if (trim.trim().equals("1832")) {
                ActivationClient.activated = false;
                this.responseText = "\u6b64\u4e1a\u52a1\u672a\u4e0a\u7ebf\uff0c\u656c\u8bf7\u671f\u5f85\u3002\u72b6\u6001\u7801\uff1a1832";
            }
            else if (trim.trim().equals("1836")) {
                ActivationClient.activated = false;
                this.responseText = "\u6b64\u4e1a\u52a1\u5f85\u6d4b\u8bd5\u3002\u72b6\u6001\u7801\uff1a1836";
            }
            else if (trim.trim().equals("1874")) {
                ActivationClient.activated = false;
                this.responseText = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u65e0\u6cd5\u4f7f\u7528\u672c\u4e1a\u52a1\u3002\u72b6\u6001\u7801\uff1a1874";
            }
            else if (trim.trim().equals("1875")) {
                ActivationClient.activated = false;
                this.responseText = "\u65e0\u6cd5\u83b7\u53d6\u60a8\u7684\u624b\u673a\u53f7\u8bf7\u7a0d\u5019\u518d\u8bd5\u3002\u72b6\u6001\u7801\uff1a1875";
            }
            else if (trim.trim().equals("1877")) {
                ActivationClient.activated = false;
                this.responseText = "\u8bf7\u4f7f\u7528\u624b\u673a\u8bbf\u95ee\u3002\u72b6\u6001\u7801\uff1a1877";
            }
            else if (parseStatusCode(trim) >= 9000) {
                ActivationClient.activated = false;
                this.responseText = "\u7cfb\u7edf\u7e41\u5fd9\uff0c\u8bf7\u60a8\u7a0d\u540e\u518d\u8bd5\u3002\u72b6\u6001\u7801\uff1a" + parseStatusCode(trim);
            }
            else {
                ActivationClient.activated = false;
                this.responseText = "\u6fc0\u6d3b\u5931\u8d25,\u72b6\u6001\u7801\uff1a" + trim + "\uff0c\u8bf7\u8fd4\u56de\u91cd\u8bd5";
            }
        }
        catch (Exception ex4) {
            // Shows lastStatus, for example "2" after a network exception.
            ActivationClient.activated = false;
            this.responseText = "\u6fc0\u6d3b\u5931\u8d25\uff0c\u72b6\u6001\u7801\uff1a" + this.lastStatus + ",\u8bf7\u8fd4\u56de\u91cd\u8bd5";
        }
        // Set last, after responseText holds its final message, so a caller polling the flag never
        // reads a half-built result.
        this.statusFlag = true;
    }
}
