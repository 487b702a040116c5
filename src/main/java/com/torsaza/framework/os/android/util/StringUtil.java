/*
 * Static string helpers: emptiness and length checks, email and username validation, relative and
 * absolute time formatting, time-zone shifting of yyyy-MM-dd HH:mm:ss strings, fen/yuan
 * conversion, thousands separators, byte-size units, URL token stripping, Chinese numerals and
 * character-class checks. The methods are independent of one another. Each time method builds a
 * new SimpleDateFormat per call, and most use the device's default time zone.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;

import com.torsaza.framework.os.android.net.nbs.NBSConstant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 字符串工具类 */
public final class StringUtil {
	
	public static boolean isEmpty(String text) {
		return text == null || text.length() < 1;
	}

	/**
	 * A null text counts as both greater than and less than any value.
	 */
	public static boolean greaterThan(String text, int value) {
		return text == null || text.length() > value;
	}

	public static boolean lessThan(String text, int value) {
		return text == null || text.length() < value;
	}
	
	/**
	 * Compiled on the first isEmail call and kept for later calls.
	 */
	private static Pattern PATTERN_EMAIL = null;
	/**
	 * 判断是否为有效的email
	 */
	public static boolean isEmail(String email) {
		if( PATTERN_EMAIL == null ) {
			PATTERN_EMAIL = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*", Pattern.CASE_INSENSITIVE);
		}
		return !isEmpty(email) && PATTERN_EMAIL.matcher(email).matches();
	}
	
	/**
	 * Accepts 6 to 18 ASCII letters, digits or underscores. The ^ and $ anchors make find()
	 * require the whole string to match.
	 */
	public static boolean isValidName(String name) {
		Pattern pat = Pattern.compile("^[a-zA-Z0-9_]{6,18}$");
		Matcher mat = pat.matcher(name);
		return mat.find();
	}
	
	/**
	 * The domain must end in a label of at least two letters after a dot, so a single-letter final
	 * label fails.
	 */
	public static boolean IsValidEmail(String email) {
		Pattern pat = Pattern.compile("^([a-z0-9A-Z]+[_|-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");
		Matcher mat = pat.matcher(email);
		return mat.find();
	}
	/**
	 * 用于计算时间差值的方法
	 * @param timeInMilliseconds
	 * @return
	 */
	public static String getTimeString(final long timeInMilliseconds) {
		long diff = System.currentTimeMillis() - timeInMilliseconds;
		long secondsInMilli = 1000;
		long minutesInMilli = secondsInMilli * 60;
		long hoursInMilli = minutesInMilli * 60;
		long daysInMilli = hoursInMilli * 24;
		long yearInMilli = daysInMilli * 365;
		// Units are tested largest first. A 90-minute diff gives 0 years, 0 days and 1 hour, so it
		// takes the HH:mm branch. A timestamp more than a second in the future gives negative
		// counts and falls through to the full date format.
		long elapsedYears = diff / yearInMilli;
		long elapsedDays = diff / daysInMilli;
		long elapsedHours = diff / hoursInMilli;
		long elapsedMinutes = diff / minutesInMilli;
		long elapsedSeconds = diff / secondsInMilli;
		String timeString = "";
		if (elapsedYears > 0) {
			SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm");
			timeString = simpleDateFormat.format(timeInMilliseconds);
		} else if (elapsedDays > 0) {
			SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("MM-dd HH:mm");
			timeString = simpleDateFormat.format(timeInMilliseconds);
		} else if (elapsedHours > 0 && elapsedHours < 24) {
			SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("HH:mm");
			SimpleDateFormat dayFormat =  new SimpleDateFormat("yyyy-MM-dd");
			// Within 1 to 23 hours the time can still fall on the previous calendar day, so dates
			// are compared rather than hours. For example, 23:00 seen at 00:30 gets the yesterday
			// prefix.
			if (dayFormat.format(timeInMilliseconds).equals(dayFormat.format(System.currentTimeMillis()))) {
				timeString = "今天 "+simpleDateFormat.format(timeInMilliseconds);
			} else {
				timeString = "昨天 "+simpleDateFormat.format(timeInMilliseconds);
			}
		} else if (elapsedMinutes > 0 && elapsedMinutes<60) {
			timeString = elapsedMinutes+"分钟前";
		} else if (elapsedSeconds >= 30 && elapsedSeconds < 60) {
		        timeString = elapsedSeconds + "秒前";
		} else if (elapsedSeconds < 30 && elapsedSeconds >= 0) {
		       timeString = "刚刚";
		} else {
		        SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm");
			  timeString = simpleDateFormat.format(timeInMilliseconds);
		}
		return timeString;
	}
	
	/**
	 * Returns firsttime minus endTime in milliseconds, so a positive value means firsttime is
	 * later. If either string is empty, or either fails to parse, both values end up 0 and the
	 * result is 0.
	 */
	public static long compactTime(String firsttime, String endTime){
		 SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 long firstTimeLong = 0;
		 long endTimeLong = 0;
		 if(!isEmpty(firsttime) && !isEmpty(endTime)){
			 try {
				 firstTimeLong = sdf.parse(firsttime).getTime();
				 endTimeLong = sdf.parse(endTime).getTime();
			 } catch (ParseException e) {
				 e.printStackTrace();
				 firstTimeLong = 0;
			 }
		 }
		 return (firstTimeLong - endTimeLong) ;
	 }
	/**
	 * 获得当前GMT时间
	 * @return
	 */
	public static String getGMTTime(){
		// Subtracts the zone's raw offset and formats in the default zone, so the text shows UTC
		// wall-clock time. For example, 20:00 at UTC+8 prints 12:00.
		long gtm = (System.currentTimeMillis()) - TimeZone.getDefault().getRawOffset();
		SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String nTime = simpleDateFormat.format(gtm);
		return nTime;
	}
	/**
	 * 把本地时间转换为GMT时间
	 * @param date
	 * @return
	 */
	public static Date getLocalToGMT(Date date){
		// Moves the instant back a fixed eight hours whatever the device zone is. For example,
		// 20:00 becomes 12:00.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date.getTime());
		cal.add(Calendar.HOUR, -8);
		return cal.getTime();
	}
	/**
	 * 将服务器返回的GMT格式的时间转成android本地时间
	 * @param GMTTimeString
	 * @return
	 */
	public static String getGMT2LoaclTime(String GMTTimeString){
		// Adds the device's raw offset to the parsed wall-clock time. For example, 04:00:00 at
		// UTC+8 becomes 12:00:00.
		return calculateTime(GMTTimeString, TimeZone.getDefault().getRawOffset(), true);
	}
	/**
	 * 
	 * @param date
	 * @param TimeZoneOffset
	 * @param TimeZoneFlag true:+ false:-
	 * @return
	 */
	public static String calculateTime(String date, long TimeZoneOffset, boolean TimeZoneFlag) {
		// Parses and formats with the same pattern and zone, so the result is the input wall-clock
		// time moved by TimeZoneOffset milliseconds: forward when the flag is true, back when
		// false. On a parse failure the input string is returned unchanged.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long dateTime = 0;
		int flag = (TimeZoneFlag)?1:-1;
		try {
			dateTime = sdf.parse(date).getTime();
			dateTime = dateTime+flag*TimeZoneOffset;
			SimpleDateFormat sdret =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			date = sdret.format(dateTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
 
	}
	/**
	 * 把时间戳转换成long型的毫秒数
	 * @param date
	 * @return
	 */
	public static long calculateTime(String date) {
		// Uses the default zone; returns 0 when parsing fails.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long dateTime = 0;
		try {
			dateTime = sdf.parse(date).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateTime;
	}
	/**
	 * 把时间戳转换成long型的毫秒数
	 * @param date
	 * @return
	 */
	public static long calculateTimeWithoutHMS(String date) {
		// Gives midnight at the start of that day in the default zone, or 0 when parsing fails.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		long dateTime = 0;
		try {
			dateTime = sdf.parse(date).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateTime;
	}
	/**
	 * long型的时间转换成yyyy年MM月dd日 HH:mm格式的字符串
	 * @param time
	 * @return
	 */
	public static String timeForamt(long time) {
		Date date = new Date(time);
		SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		String formatTime = simpleDateFormat.format(date);
		return formatTime;
	}
	/**
	 * 将分转换成元输出为String
	 * @param number
	 * @return
	 */
	public static String toYuan(long number)
	{
		// Splits fen into whole yuan and a two-digit remainder. For example, 12345 gives 123.45
		// and 5 gives 0.05 for non-negative amounts.
		return String.format("%d.%02d", number / 100, number % 100);
	}
	
	public static long toFen(String yuan) {
		double dyuan = 0;
		try {
			// Adds half a fen before truncating, so 1.23 becomes 1.235 and then 123 even if the
			// double sits slightly below 1.23. Null or unparseable input leaves 0.
			dyuan = Double.parseDouble(yuan) + 0.005;
		} catch (Exception e) {
		}
		return (long)(dyuan * 100);
	}
	/**
	 * Integer类型的数据输出为加千分号的Strny
	 * @param number
	 * @return
	 */
	public static String perThousandSign(int number)
	{
		char[] in = Integer.toString(number).toCharArray();
		int len = in.length;
		StringBuffer buffer = new StringBuffer();
		
		for(int i = 0; i < len; ++i)
		{
			// A comma goes before each digit (past the first) whose remaining digit count, itself
			// included, is a multiple of three. For 1234567 (len 7) that is before i=1 and i=4,
			// giving 1,234,567.
			if(i > 0 && (len - i) % 3 == 0)
			{
				buffer.append(',');
				buffer.append(in[i]);
			}
			else
			{
				buffer.append(in[i]);
			}
		}
		
		return buffer.toString();
	}
	
	 /**
	  * Thresholds are powers of 1024, so 1536 gives 1.50KB. String.format uses the default locale,
	  * so the decimal separator follows it.
	  */
	 public static String toStorageUnit(long l) {      
	        String result = null;        
	        if (l < 1024) {            
	            result = Long.toString(l) +"B";        
	            }        
	        else if (l >= 1024 && l < 1048576) {            
	            result = String.format("%1$.2fKB", l / (1024.0f));        
	            }        
	        else if (l >= 1048576 && l < 1073741824) {            
	            result = String.format("%1$.2fMB", l / (1048576.0f));        
	            }        
	        else if (l >= 1073741824) {            
	            result = String.format("%1$.2fGB", l / (1073741824.0f));
	            }        
	        return result;
	        } 
	 
	 /**
	  * True when any slash-separated segment equals BookDetail exactly. Each segment is printed to
	  * standard error along the way.
	  */
	 public static boolean isNewDetail(String shareUrl){
		 boolean result =false;
		 for(String a :shareUrl.split("/")){
			 System.err.println(a);
			 if(a.equals("BookDetail")){
				 result = true;
				 break;
			 }
		 }
		 return result;
	 }
	 
	 /**
	     * 去掉URL中的token tk=.
	     * @param url
	     * @return 不带token的URL
	     */
	    public  static String removeToken(String url) {
	    	// Only URLs without NBSConstant.OP_ACTIVITY, with .html after index 0, and with tk=
	    	// after the first ? are changed. The token and its trailing & are cut, so
	    	// a.html?tk=1&x=2 becomes a.html?x=2. A final token in a.html?y=3&tk=1 leaves
	    	// a.html?y=3& with the ampersand kept.
	    	if (!isEmpty(url) && url.indexOf(NBSConstant.OP_ACTIVITY) < 0 && url.toLowerCase().indexOf(".html") > 0) {
	            final int qMarkPos = url.indexOf('?');
	            final int tokenPos = url.indexOf("tk=");
	            if (qMarkPos > 0 && tokenPos > qMarkPos) {
	                    final int ampPos = url.indexOf('&', tokenPos);
	                    if (ampPos > 0) {
	                            url = url.substring(0, tokenPos) + url.substring(ampPos + 1);
	                    } else {
	                            url = url.substring(0, tokenPos);
	                    }
	            }
	    	}
	    	return url;
	    }
	    
	    private static final long ONE_SECOND = 1000;
	    private static final long ONE_MINUTE = ONE_SECOND * 60;
	    private static final long ONE_HOUR = ONE_MINUTE * 60;
	    private static final long ONE_DAY = ONE_HOUR * 24;
	    private static final long ONE_WEEK = ONE_DAY * 7;
	    
	    private static final String ONE_DAY_AGO = "天前";
	    private static final String ONE_SECOND_AGO = "秒前";
	    private static final String ONE_MINUTE_AGO = "分钟前";
	    private static final String ONE_HOUR_AGO = "小时前";
	    private static final String ONE_YEAR_AGO = "年前";
	    private static final String ONE_MONTH_AGO = "月前";
		    
	    /**
	     * Thresholds are under a minute (seconds), under 45 minutes (minutes), under a day
	     * (hours), under two days (yesterday), under 30 days (days), under 48 weeks or 336 days
	     * (months), and beyond that years. Counts are floored but shown as at least 1, so 50
	     * minutes gives 0 hours and prints 1 hour. A future date reports 1 second.
	     */
	    public static String format(Date date) {
	        final long diff = new Date().getTime() - date.getTime();
	        if (diff < ONE_MINUTE) {
	        	long seconds = toSeconds(diff);
	            return (seconds > 0 ? seconds : 1) + ONE_SECOND_AGO;
	        } else if (diff < 45 * ONE_MINUTE) {
	        	long minutes =  toMinutes(diff);
	            return (minutes > 0 ? minutes : 1) + ONE_MINUTE_AGO;
	        } else if (diff < ONE_DAY) {
	        	long hours =  toHours(diff);
	            return (hours > 0 ? hours : 1) + ONE_HOUR_AGO;
	        } else if (diff < ONE_DAY * 2) {
	            return  "昨天";
	        } else if (diff < 30 * ONE_DAY) {
	        	long days = toDays(diff);
	            return (days > 0 ? days : 1) + ONE_DAY_AGO;
	        } else if (diff < 12 * 4 * ONE_WEEK) {
	        	long months =  toMonths(diff);
	            return (months > 0 ? months : 1) + ONE_MONTH_AGO;
	        } else {
	        	long years =  toYears(diff);
	            return (years > 0 ? years : 1)+ ONE_YEAR_AGO;
	        }
	    }
	 
	    private static long toSeconds(long date) {
	        return date / 1000L;
	    }
	 
	    private static long toMinutes(long date) {
	        return toSeconds(date) / 60L;
	    }
	 
	    private static long toHours(long date) {
	        return toMinutes(date) / 60L;
	    }
	 
	    private static long toDays(long date) {
	        return toHours(date) / 24L;
	    }
	 
	    /**
	     * A month is a 30-day block and a year is 12 such blocks (360 days).
	     */
	    private static long toMonths(long date) {
	        return toDays(date) / 30L;
	    }
	 
	    private static long toYears(long date) {
	        return toMonths(date) / 12L;
	    }
	    /**
    	 * 得到当前东八区时间
    	 * @return
    	 */
    	public static String getCurrentTime(){
    		Date date  = new Date();
    		// Formats in the Asia/Shanghai zone (UTC+8), whatever the device zone is.
    		SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
     		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
     		String curTime= simpleDateFormat.format(date);
    		return curTime;
     	}
    	
    	public static String getCurrentTimeWithoutHMS() {
    		Date date  = new Date();
    		SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd");
    		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
    		String curTime= simpleDateFormat.format(date);
    		return curTime;
    	}
    	/**
    	 * 获得当前GMT时间
    	 * @return
    	 */
    	public static String getCurrentGMTTime(){
    		Date date  = new Date();
    		SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    		String curTime= simpleDateFormat.format(date);
    		return curTime;
    	}
    	
        /**
         * 获取大写数字
         * @return
         */
        public static String getBigNum(int index){
        	// Example: 23 becomes the numeral for 2, the ten sign, then the numeral for 3. 20 ends
        	// at the ten sign because 0 maps to an empty string. 11 to 19 start with the ten sign,
        	// and 0 to 10 map directly.
        	return index > 10 && index < 20 ? ("十"+getSingleBigNumber(index%10)):index>=20?getSingleBigNumber(index/10)+
        			("十"+getSingleBigNumber(index%10)):getSingleBigNumber(index);
        }
        /**
         * 获取单个大写数字
         * @param singleIndex
         * @return
         */
        public static String getSingleBigNumber(int singleIndex) {
			// Covers 0 to 10; any other value returns null.
			String result = null;
 			switch (singleIndex) {
			case 0:
				result = "";
				break;
			case 1:
				result = "一";
				break;
			case 2:
				result = "二";
				break;
			case 3:
				result = "三";
				break;
			case 4:
				result = "四";
				break;
			case 5:
				result = "五";
				break;
			case 6:
				result = "六";
				break;
			case 7:
				result = "七";
				break;
			case 8:
				result = "八";
				break;
			case 9:
				result = "九";
				break;
			case 10:
				result ="十";
				break;
			}
 			return result;
		}
        
        public static boolean isAllChinesePunctuation(String str) {
    		// Null and empty strings both count as all punctuation.
    		if (str != null) {
    			for (char c : str.toCharArray()) {
    				if (!isChinesePunctuation(c))
    					return false;
    			}
    			return true;
    		} else {
    			return true;
    		}
    	}
    	
    	public static boolean isChinesePunctuation(char c) {
    		Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
    		// Membership is by Unicode block, so other characters in these blocks also pass, such
    		// as fullwidth letters and digits from the halfwidth/fullwidth forms block.
    		if (ub == Character.UnicodeBlock.GENERAL_PUNCTUATION ||
    				ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
    				ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS ||
    				ub == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS) {
    			return true;
    		} else {
    			return false;
    		}
    	}
    	public static String getStrings(Context context,int id){
    	    		// An unknown id makes Resources.getString throw NotFoundException rather than
    	    		// return null.
    	    		String str=context.getResources().getString(id);
    	    		if(str==null){
    	    			return "";
    	    		}else{
    	    		return   str;
    	    		}
    	    }

		/**
		 * 验证是否含有汉字
		 */
		static String regEx = "[\u4e00-\u9fa5]";
		/**
		 * Shared compiled pattern for one character in U+4E00 to U+9FA5; find() succeeds at the
		 * first such character anywhere in the string.
		 */
		static Pattern pat = Pattern.compile(regEx);

	    public static boolean isContainsChinese(String str) {
	        Matcher matcher = pat.matcher(str);
			return matcher.find();
	    }

	   public static  long getRemainDay(String expiryDate){
			long day=0;
			if(!isEmpty(expiryDate)){
				try {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
					Date date = format.parse(expiryDate);
					Date nowDate = format.parse(format.format(new Date()));

					// Both dates are parsed at midnight, so expiry today gives 1, tomorrow 2 and
					// yesterday 0. Empty or unparseable input leaves 0.
					day = (date.getTime() - nowDate.getTime()) / (60 * 60 * 24 * 1000) + 1;
				} catch (Exception e) {

				}
			}
 		   return day;
		}
}
