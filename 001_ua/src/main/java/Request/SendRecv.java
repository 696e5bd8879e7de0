package Request;

import Vega.TConv;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Обмен пакетами с VS через библиотеку Vb2Connect3.dll.
 */
public class SendRecv {

	/** Рабочий буфер обмена; null, если коннектор не инициализирован. */
	private byte[] b;
	
	/** Код, возвращённый инициализацией коннектора. */
	public int LastError;
	
	/**
	 * Ничего не делает.
	 *
	 * @param skey секретный ключ
	 */
	public void setSecretKey(String skey) 
	{
	}
	
	/**
	 * Инициализация коннектора.
	 *
	 * @param sk каталог в виде байтов или null
	 * @return 0 при успехе, иначе код ошибки
	 */
	private static synchronized native int Init(byte[] sk);
	
	
	/**
	 * Передача пакета - универсальная функция.
	 *
	 * @param b Буфер, содержащий пакет для передачи, ответ размещается тут же
	 * @param len Длина
	 * @return Длина полученного пакета
	 */
	private static synchronized native int Trans(byte[] b, int len);
	
	/**
	 * Пустой конструктор: коннектор не загружается, Transfer возвращает null.
	 */
	public SendRecv() {
	}
	
	private static void printOutString(String inStr) 
	{
		Date dt = new Date();
	    DateFormat sdf ;
	    sdf =  new SimpleDateFormat ("dd.MM.yy HH:mm:ss,SSS  ");  
	
	    String OutStr = sdf.format(dt) + inStr;
	    System.out.println(OutStr);
	}	
	/**
	 * Рабочий конструктор: загружает Vb2Connect3.dll из каталога VSPath и инициализирует коннектор.
	 *
	 * @param DbDir каталог, передаваемый при инициализации
	 * @param VSPath каталог с Vb2Connect3.dll
	 */
	public SendRecv (String DbDir, String VSPath)  {
		// If loading fails, b stays null and every Transfer returns null.
		try {
			b = null;
			// Load Vega connector
			if (VSPath == null)
				VSPath = "";
			// With an empty VSPath this becomes "/Vb2Connect3.dll". System.load needs an absolute
			// path.
			String Vb2Connect3Path=VSPath+"/Vb2Connect3.dll";			
			System.load(Vb2Connect3Path);

			// Prepare parameters for init VS
			byte DbDir_array[] = null;
			// A null DbDir throws here; it is not caught below. An empty DbDir passes null to
			// Init.
			int DbDir_len = (int)DbDir.length();
			if (DbDir_len > 0)
			{	
				DbDir_array	= new byte[DbDir_len];
				TConv.Str2BL(DbDir_array, 0, DbDir, DbDir_len);
			}
			// Run init
			LastError = Init(DbDir_array);
			if (LastError == 0)
			{
				// 1552 bytes is the largest answer used, the closed config.
				b = new byte[1552];
			}
			return;
		}
		catch ( UnsatisfiedLinkError e ) {
			System.err.println("SendRecv: UnsatisfiedLinkError "+e.getMessage());
			e.printStackTrace();
		}
		catch ( SecurityException e ) {
			System.err.println("SendRecv: SecurityException "+e.getMessage());
			e.printStackTrace();
		}
	}


	/**
	 * Передача пакета - универсальная функция.
	 *
	 * @param buf Буфер, содержащий пакет для передачи
	 * @param len Длина
	 * @return Полученный пакет в отдельном буфере или null если ошибка
	 */
	public byte[] Transfer(byte[] buf, int len) throws Exception
	{
		// Trans writes the answer into the same buffer, so the packet is first copied into b.
		if ( (b != null) && ((len > 0) && (len <= b.length)) ) {
			TConv.B2B(b, 0, buf, 0, len);
			int rc = Trans(b, len);
			if ( (rc>0) && (rc<=1552) ) {
				// The caller gets a copy because b is overwritten by the next Transfer.
				byte[] r = new byte[rc];
				TConv.B2B( r, 0, b, 0, rc );
				return r;
			}
			return null;
		}
		return null;
	}
}
