/*
 * Contract for a signing backend: setup from SecParams, signing a buffer and checking a signature,
 * a settings dialog, and lifecycle hooks.
 */
package bars.security;

//------------------------------------------------------------------
//Description: security provider interface
//------------------------------------------------------------------
public interface ISupportedProvider {

	boolean Init(SecParams params);
	
	String SignBuffer(String buffer);

	boolean CheckSign(String bufferHex, String bufferSignHex);

	void ShowOptions();
	
	boolean Deinit();
	
	boolean Install();

	boolean Deinstall();
}
//------------------------------------------------------------------
