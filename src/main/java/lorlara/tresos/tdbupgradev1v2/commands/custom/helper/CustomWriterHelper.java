package lorlara.tresos.tdbupgradev1v2.commands.custom.helper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementation for helping functions for different custom writers
 * 
 */
public class CustomWriterHelper {


	/**
	 * Parses the following formats (m=[0-9]):
	 * the value can have an optional '-' as a prefix
	 * Binary   --> 0bm+  or 0Bm+
	 * Octal    --> 0m+
	 * Decimal  --> m+
	 * Hex      --> 0xm+  or 0Xm+
	 * Otherwise it is parsed as a decimal floating point value.
	 * @param value
	 * @return Decimal or floating point value - as string
	 */
	public static String parseValue(String value) {
		String ret = null;
		boolean negativeNumber = false;
		int radix = 10;

		// The sign is stripped before the prefix checks so that "-0x1F" is read as hex, and it is
		// reapplied after parsing. For example "-0x1F" gives "-31".
		if (value.startsWith("-")){
			negativeNumber = true;
			value = value.substring(1, value.length());
		}

		//Accept hex, binary and octal formats e.g. 0xF
		if (value.startsWith("0x") || value.startsWith("0X")){
			// A bare prefix returns null rather than being read as a decimal.
			if (value.length() <= 2){
				//Value will just contain 0x|0X
				return null;
			}

			radix = 16; //Hex
			value = value.substring(2, value.length());
		}else if (value.startsWith("0b") || value.startsWith("0B")){
			if (value.length() <= 2){
				//Value will just contain 0b|0B
				return null;
			}
			radix = 2; //Binary
			value = value.substring(2, value.length());
		}else if (value.startsWith("0") && value.length() > 1){
			// With radix 8 the leading zero is just another digit, so "0777" gives "511". "08"
			// fails in radix 8 and ends as "8.0".
			radix = 8; //octal e.g. 0777
		}

		//Parse integer value
		try{
			// Digits invalid for the radix throw, and the value falls through to the decimal path.
			// For example "1.5" gives "1.5" and "1e3" gives "1000.0". An empty string fails both
			// parses and returns null. A null value throws on startsWith.
			BigInteger bigInt = new BigInteger(value, radix);
			//Multiply by (-1) if it was a negative number
			if (negativeNumber){
				bigInt = bigInt.multiply(new BigInteger("-1"));
			}
			// Integers wider than 64 bits return null instead of a truncated value.
			if ( bigInt.bitLength() <= 64){
				ret = Long.toString(bigInt.longValue());
			}
		}catch (NumberFormatException numberEx){
			//Parse double value
			try{
				BigDecimal bigDec = new BigDecimal(value);
				//Multiply by (-1) if it was a negative number
				if (negativeNumber){
					bigDec = bigDec.multiply(new BigDecimal("-1.0"));
				}

				ret = Double.toString(bigDec.doubleValue());
			}catch (NumberFormatException doubleEx){
				//Nothing to do here, return null
			}
		}
		return ret;
	}

	/**
	 * Format example: 0b12:00:ff
	 * @param opaqueValueStr
	 * @return Long converted value or NULL if the conversion is not possible
	 */
	public static String processOpaqueLiteral(String opaqueValueStr) {
		String ret = null;

		// Groups are joined before the hex parse. For example "12:00:ff" becomes "1200ff", which
		// gives 1179903. Non-hex text, or a result beyond the long range, gives null.
		String[] hexValues = opaqueValueStr.split(":");
		StringBuffer tmp = new StringBuffer();
		for (String hexValue : hexValues) {
			tmp.append(hexValue);
		}
		try {
			long val = Long.parseLong(tmp.toString(), 16);
			ret = String.valueOf(val);
		}catch (NumberFormatException numEx) {
			//do nothing, return null
		}
		return ret;
	}

	/**
	 * Extracts the byte values and returns them as a list for reinterpretations.
	 * @param value to extract bytes
	 * @return single bytes
	 */
	public static List<Long> extractByteValues(String value){
		if (value == null){
			return null;
		}

		String stringValue = parseValue(value);

		//Number has to be a long so return a long list of byte values
		try{
			// parseValue returns null or a floating point text such as "1.5". Long.parseLong
			// throws on both, so only integral values produce bytes.
			long val = Long.parseLong(stringValue);
			LinkedList<Long> ret = new LinkedList<Long>();

			//Convert long value: 0xCCBBAA to bytes: 0xCC 0xBB 0xAA
			do{
				//get bytes: mask last byte -> ret list
				ret.addFirst(new Long(val & 0xFFL));
				//Shift curValue by 1 byte
				val = ((val >> 8) & 0xFFFFFFFFFFFFFFL);
			} while(val != 0L);

			return ret;
		}catch(NumberFormatException numEx){
			//return null if there is no normal long value
			return null;
		}
	}

	/**
	 * Writer Helper constructor
	 */
	public CustomWriterHelper(){

	}
}
