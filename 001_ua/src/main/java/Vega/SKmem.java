/*
 * In-memory key record: validity dates, 8-byte Id, CN and two eight-int arrays.
 */
package Vega;

public class SKmem
{
  protected VtDt Db,De;
  protected byte Id[];
  protected int CN;
  protected int x[],xa[];
  
  protected SKmem()
  {
    Db=new VtDt();
    De=new VtDt();
    Id=new byte[8];
    CN=0;
    x=new int[8];
    xa=new int[8];
  }
}
