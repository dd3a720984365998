/*
 * Produces string ids from a fixed hex prefix, the milliseconds since BASE_TIME as 10 hex digits,
 * and a 4-hex-digit counter shared by all instances. The constructor validates the prefix once.
 * next then joins the three parts, taking the counter under a class-wide lock.
 */
package mm.application;

import java.util.Date;

public class IDGenerator {
	public static final long BASE_TIME = 1327500000000L; // Jan 25, 2012
	/**
	 * Left-pads to 10 lowercase hex digits, e.g. 255 gives "00000000ff". Values must stay below
	 * 16^10, about 34 years of milliseconds.
	 */
	protected final String format(long v) {
		String x = Long.toHexString(v);
		StringBuffer sb = new StringBuffer("0000000000");
		sb.replace(10 - x.length(), 10, x);
		return sb.toString();
	}
	/**
	 * Four-digit counterpart. It relies on v being non-negative, since a negative short gives 8
	 * hex digits.
	 */
	protected final String format(short v) {
		String x = Integer.toHexString(v);
		StringBuffer sb = new StringBuffer("0000");
		sb.replace(4 - x.length(), 4, x);
		return sb.toString();
	}

		
	private String id = null;
	/**
	 * The prefix must have even length, use only 0-9 and a-f, and not end in 0-3; an empty prefix
	 * is accepted.
	 */
	public IDGenerator(String id) { 
		if ((id.length() % 2) != 0) {
			throw new RuntimeException("Invalid id length : " + id );
		}
		for (int i=0; i<id.length(); i++) {
			if (!isIdChar(id.charAt(i))) {
				throw new RuntimeException("Invalid id : " + id );	
			}
		}
		if (id.length()>0) {
			char x = id.charAt(id.length()-1);
			if (x=='0'||x=='1'||x=='2'||x=='3') {
				throw new RuntimeException("Last digit can not be 0 1,2,3" + id );
			}
		}
		this.id = id; 
	}
	
	public static final boolean isIdChar(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c<='f');
	}
	/**
	 * Checks only shape: at least 14 characters, all lowercase hex. The prefix is not compared.
	 */
	public static boolean isId(String id) {
		if(id==null) {
			return false;
		}
		int length = id.length();
		if (id.length() < 14) { // 10 time chars + 4 counter chars
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (!isIdChar(id.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public String next() {
		StringBuffer sb = new StringBuffer(16);
		sb.append(id);
		sb.append(format(System.currentTimeMillis() - BASE_TIME)); // 10 hex chars
		sb.append(format(getCount())); 							   // 4 hex chars
		return sb.toString();		
	}
	
	private static short counter = (short)0;
	/**
	 * Counts from 0 up to 32767. The increment after 32767 overflows to -32768, which the next
	 * call resets to 0, so values always fit in four hex digits.
	 */
	protected short getCount() {
		synchronized (IDGenerator.class) {
			if (counter < 0) {
				counter = 0;
			}
			return counter++;
		}
	}
	
	public static void main(String[] args) throws Exception {
		IDGenerator idg = new IDGenerator("");
		System.out.println(System.currentTimeMillis());
		System.out.println(Long.toHexString(Long.MAX_VALUE));
		System.out.println(Integer.toHexString(Short.MAX_VALUE));
		System.out.println(Long.toHexString(3784320000000L));
		System.out.println(idg.format(630720000000L));
		System.out.println(new Date(BASE_TIME));
		
		for (int i=0;i<100;i++) {
			Thread.sleep((int)(5000.*Math.random()));
			System.out.println(idg.next());
		}
	}
}
