/*
 * Facade that picks a provider implementation by name and passes Init, signing, signature checks
 * and the options dialog to it. A BarsSecurity object must be built with the Vega name, because
 * any other name leaves provider null.
 */
package bars.security;

import java.util.logging.Logger;

public class BarsSecurity {

	private static Logger log = Logger.getLogger (BarsSecurity.class.getName());
	private ISupportedProvider provider;
	private String providerName = SupportedProviders.Vega;

	public BarsSecurity(String ProviderName){
		log.info("BarsSecurity(" + ProviderName + "): start");
		providerName = ProviderName;
		// Only an exact, case-sensitive match with "VEGA" creates a provider.
		if(providerName.equals(SupportedProviders.Vega)) provider = new VegaProvider();
		log.info("BarsSecurity(): finish");
	}
	
	public void Init(SecParams params){
		provider.Init(params);
	}
	
	public String SignBuffer(String buffer){
		return provider.SignBuffer(buffer);
	}
	
	public boolean CheckSign(String bufferHex, String bufferSignHex){
		return provider.CheckSign(bufferHex, bufferSignHex);
	}
	
	public void ShowOptions(){
		provider.ShowOptions();
	}
}
