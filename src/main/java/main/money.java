/*
 * Fixed-scale money amount stored as the BigDecimal a, with s kept as its plain string form.
 * Constructors and set parse or convert their input and round it half-even to a scale of 2 by
 * default. divide and multiply return new objects, while add and subtract change this object in
 * place and refresh s. The currency is always the US dollar.
 */
package main;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class money
{
  public String s="";
  public BigDecimal a;
  private Currency currency;
  private static final Currency dolar=Currency.getInstance(Locale.US);
  private static final RoundingMode DEFAULT_ROUNDING=RoundingMode.HALF_EVEN;
  
  public money()
  {
      _money("0.00",2);
  }
  public money(String v)
  {
    _money(v,2);
  }
  public money(BigDecimal v)
  {
    currency=dolar;
    a=v;
    a=a.setScale(2, DEFAULT_ROUNDING);
    s=a.toString();
  }
  public money(String v,int escala)
  {
    _money(v,escala);
  }
  public void set(String v)
  {
      _money(v,2);
  }
  public money(double v,int escala)
  {
    currency=dolar;
    // new BigDecimal(double) takes the exact binary value, so 2.675 is really 2.67499999… and
    // rounds to 2.67. money(double) goes through iocomun.tostr instead.
    BigDecimal tmp=new BigDecimal(v);
    a=tmp.setScale(escala,DEFAULT_ROUNDING);
    a=a.setScale(escala);
    s=a.toString();
  }
  public money(double v)
  {
    currency=dolar;
    BigDecimal tmp=new BigDecimal(iocomun.tostr(v));
    a=tmp.setScale(2,DEFAULT_ROUNDING);
    a=a.setScale(2);
    s=a.toString();
  }
  
  /**
   * null, blank or "." become 0, and unparsable text such as "abc" becomes 0.00 instead of
   * throwing. Half-even rounding turns "1.005" into 1.00 and "1.015" into 1.02.
   */
  private void _money(String v,int escala)
  {
    if(v==null) v="0";
    v=v.trim();
    if(v.isEmpty() || v.equals(".")) v="0";
    currency=dolar;
    BigDecimal tmp=null;
    try
    {
        tmp=new BigDecimal(v);
    }catch(Exception e)
    {
        tmp=new BigDecimal("0");
    }
    a=tmp.setScale(escala,DEFAULT_ROUNDING);
    a=a.setScale(escala);
    s=a.toString();
  }
  public Currency getCurrency()
  {
    return currency;
  }
  public double getdouble()
  {
    return a.doubleValue();
  }
  public String tomoney()
  {
    // Groups thousands using the default locale's symbols, so 1234567.5 shows as 1,234,567.50 in a
    // US locale.
    DecimalFormat df=new DecimalFormat("###,###,##0.00");
    return df.format(a);
    
  }
  public String coin()
  {
    NumberFormat ft = NumberFormat.getCurrencyInstance();
    ft.setCurrency(dolar);
    return ft.format(a);
  }
  public money divide(BigDecimal t)
  {
    money m=new money(t);
    return divide(m);
  }
  public money divide(money t)
  {
    // Rounds half-up to 2 places, so 10.00 divided by 3.00 gives 3.33. A zero divisor throws
    // ArithmeticException, and divide(BigDecimal 0.005) also throws, because money rounds that
    // divisor to 0.00 first.
    BigDecimal bd=a.divide(t.a, 2, RoundingMode.HALF_UP);
    return new money(bd);
  }
  public money divide(int divisor)
	{
    // The int widens to double and goes through the money(double) constructor.
    money tmp=new money(divisor);
    return divide(tmp);
	}
  public money multiply(money b)
  {
    // The product has scale 4 and is rounded half-even by money(BigDecimal): 1.25 × 1.10 = 1.3750
    // becomes 1.38.
    BigDecimal bd=a.multiply(b.a);
    return new money(bd);
  }
  public void add(double v,int e)
  {
    BigDecimal tmp=new BigDecimal(v);
    tmp=tmp.setScale(e, DEFAULT_ROUNDING);
    a=a.add(tmp);
    s=a.toString();
  }
  public void add(double v)
  {
    add(v,2);
  }
  public void add(money v)
  {
    // The other amount passes through a double and is rounded again to 2 places before it is
    // added.
    add(v.getdouble(),2);
  }
  public void subtract(double v,int e)
  {
    BigDecimal tmp=new BigDecimal(v);
    tmp=tmp.setScale(e, DEFAULT_ROUNDING);
    a=a.subtract(tmp);
    s=a.toString();
  }
  public void subtract(double v)
  {
      subtract(v,2);
  }
  public void subtract(money v)
  {
    subtract(v.getdouble(),2);
  }
}
