/*
 * Provider name constants; BarsSecurity only handles the Vega value.
 */
package bars.security;

public class SupportedProviders {
	public static String Avtor ="AvtorStore";
	public static String Bitis="Bitis-PKC";
	public static String VegaCAPI = "VegaMSCAPI";
	public static String Vega = "VEGA"; 
	public static String Windows="Windows-MY";
}
