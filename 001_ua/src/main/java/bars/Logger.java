package bars;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

//------------------------------------------------------------------
// Description: Simple terminal message manager
//------------------------------------------------------------------
public class Logger{	  
	
	private String _moduleName;
	private boolean _isOutput;	

    //-------------------------------------------------------------
    // Desc.:    Print log info
    // Params:   inStr - text to be printed
	//				module - module's name in which trace info is issued
	//				isOutput - print only when true
    // Returns:  -
    //-------------------------------------------------------------
    private void printOut(String inStr, String module, boolean isOutput) {

	    // Nothing is printed when isOutput is false.
	    if(!isOutput) return;
    	Date now = new Date();
	    DateFormat df = new SimpleDateFormat("dd.MM.yy HH:mm:ss,SSS  ");
	    // The module text sits right after the two trailing spaces of the timestamp with no
	    // separator, so module must carry its own.
	    System.out.println(df.format(now) + module + inStr);
	 }

}
