/*
 * Stand-in for the MyCard payment SDK: only the members that the SDK calls.
 */
package tw.com.mycard.paymentsdk.baseLib;

public class Config {
    /** The extra of the pay screen's result that holds its JSON. */
    public static final String PaySDK_Result = "PaySDK_Result";
}
