package ua.minevan.DsLib.KeyStores;

/**
 * 
 * Класс представляет информацию о токене
 * 
 */
public class SlotInfo {

	  /**
	   * Name of the token.
	   */
	  public String label;
	  /** 
	   * 	  Серийный номер токена
	   */
	  public String serial;
	  /**
	   * Token flags.
	   */
	  public int flags;
	  /**		 Минимальная длина пин-кода доступа к токену */
	  public int minPasswordLength;
	  /** 
	   *  	 Максимальная длина пин-кода доступа к токену 
	   */
	  public int maxPasswordLength;
	  /**
	   * Модель токена
	   */
	  public String description;
	  /**				 При создании экземпляра по умолчанию <b>false</b> */
	  public boolean pinpad;
	  /**
	   * When set, the token is a hardware device.
	   */
	  public boolean hardware;
	
}
