/*
 * Parses access-log lines into field objects and key/value maps, and converts count maps to and
 * from a "key:value,key:value" string. getPBObject accepts either a tab-separated line or a raw
 * space-separated request line. A line without the "\t)" marker is first rewritten by format:
 * getValues slices it into seven fields, and getFormatedLog rebuilds them as tab-separated text
 * with the query parameters wrapped between "(" and ")". getPBMap splits that parenthesised block
 * into a map, and getParaHm does the same for URL query strings. Most parsers swallow exceptions
 * and return whatever fields were set before the failure.
 */
package com.sohu.hadoop.tool;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UIGSTool {

	/**
	 * Joins entries in the map's iteration order; an empty map yields "".
	 */
	public static String valHmToString(Map<String, Long> hm) {
		StringBuffer str = new StringBuffer();
		Iterator<String> ite = hm.keySet().iterator();
		while (ite.hasNext()) {
			String key = ite.next();
			long val = hm.get(key);
			if (str.length() > 0) {
				str.append(",");
			}
			str.append(key + ":" + val);
		}

		return str.toString();
	}

	/**
	 * Reads only entries that end with a comma, because the loop steps from one comma to the next:
	 * "a:1,b:2," gives {a=1, b=2}, while "a:1,b:2" gives only {a=1}. Each entry is split at its
	 * last ':', so keys may contain colons; an entry with ':' at position 0 or a non-numeric value
	 * is dropped.
	 */
	public static Map<String, Long> valFormatToHm(String str) {

		Map<String, Long> hm = new HashMap<String, Long>();
		int index1 = -1;
		int index2 = str.indexOf(",", index1 + 1);
		while (index2 > index1) {
			String temp = str.substring(index1 + 1, index2);
			int tempIndex = temp.lastIndexOf(":");
			if (tempIndex > 0) {
				try {
					hm.put(temp.substring(0, tempIndex),
							Long.parseLong(temp.substring(tempIndex + 1)));
				} catch (Exception e) {
				}
			}
			index1 = index2;
			index2 = str.indexOf(",", index1 + 1);
		}
		return hm;
	}

	/**
	 * Builds "<col>(uv)::<str>::<suv>", and leaves out the column prefix when uvColName is null.
	 */
	public static String toUVString(String str, String suv, String uvColName) {
		if (uvColName != null) {
			return uvColName + "(uv)" + "::" + str + "::" + suv;
		} else {
			return "(uv)" + "::" + str + "::" + suv;
		}
	}

	/**
	 * Locates each field by its anchors and sets it only when the closing anchor lies after the
	 * opening one; later searches start from earlier indexes, so the fields are expected in this
	 * order.
	 */
	public static PvinsightObject getPvinsightObject(String pbLine) {
		PvinsightObject obj = new PvinsightObject();
		try {
			if (pbLine == null || pbLine.equals("")) {
				return obj;
			}
			int index1 = pbLine.indexOf(" ");
			// Requires a non-empty leading token; a line that starts with a space leaves suv
			// unset.
			if (index1 > 0) {
				obj.setSuv(pbLine.substring(0, index1));
			}
			int index2 = pbLine.indexOf(" [");
			int index3 = pbLine.indexOf("] ");
			if (index2 != -1 && index3 > index2) {
				obj.setTime(pbLine.substring(index2 + 2, index3));
			}
			// The ip is the token right after the "] " that closes the bracketed time.
			int index4 = pbLine.indexOf(" ", index3 + 2);
			if (index4 > index3) {
				obj.setIp(pbLine.substring(index3 + 2, index4));
			}

			// The uuid is the text between "?uuid=" and the next "?t=".
			int index41 = pbLine.indexOf("?uuid=");
			if (index41 > 0) {
				int index42 = pbLine.indexOf("?t=", index41);
				if (index42 > index41) {
					obj.setUuid(pbLine.substring(index41 + 6, index42));
				}
			}

			int index5 = pbLine.indexOf("?r?=");
			int index6 = pbLine.indexOf(" HTTP", index5 + 4);
			if (index5 != -1 && index6 > index5) {
				obj.setRefer(pbLine.substring(index5 + 4, index6));
			}

			// The url is the quoted text that follows the `" "` after the refer's " HTTP".
			int index7 = pbLine.indexOf("\" \"", index6 + 5);
			int index8 = pbLine.indexOf("\" ", index7 + 3);
			if (index7 != -1 && index8 > index7) {
				obj.setUrl(pbLine.substring(index7 + 3, index8));
			}

			// The area code and YYID are the next two space-separated tokens after the url's
			// closing quote.
			int index9 = pbLine.indexOf(" ", index8 + 2);
			int index10 = pbLine.indexOf(" ", index9 + 1);
			if (index9 != -1 && index10 > index9) {
				obj.setAreaCode(pbLine.substring(index9 + 1, index10));
			}

			int index11 = pbLine.indexOf(" ", index10 + 1);
			int index12 = pbLine.indexOf(" ", index11 + 1);
			if (index11 != -1 && index12 > index11) {
				obj.setYYID(pbLine.substring(index11 + 1, index12));
			}

			// The user agent is the next quoted text after the YYID.
			int index13 = pbLine.indexOf("\"", index12);
			int index14 = pbLine.indexOf("\" ", index13 + 1);
			if (index13 != -1 && index14 > index13) {
				obj.setUserAgent(pbLine.substring(index13 + 1, index14));
			}

		} catch (Exception e) {

		}
		return obj;
	}

	/**
	 * Reads the tab-separated fields in a fixed order and returns as soon as one is missing,
	 * keeping the fields already set. For "T\tI\tS\tY\tU\t(cl\tk=v\t)\tUA" this gives time T, ip
	 * I, suv S, YYID Y, url U, pingback "cl\tk=v\t", type "cl" and user agent "UA".
	 */
	public static PBObject getPBObject(String pbLine) {
		PBObject obj = new PBObject();
		try {
			if (pbLine == null || pbLine.equals("")) {
				return obj;
			}

			// A raw request line lacks "\t)" and is converted first; if conversion fails it
			// returns "", which has no tab and ends parsing at the time field.
			if (pbLine.indexOf("\t)") == -1) {
				pbLine = format(pbLine);
			}

			int index = pbLine.indexOf("\t");
			if (index > 0) {
				obj.setTime(pbLine.substring(0, index));
			} else {
				return obj;
			}

			int index2 = pbLine.indexOf("\t", index + 1);
			if (index2 > index) {
				obj.setIp(pbLine.substring(index + 1, index2));
			} else {
				return obj;
			}
			index = index2;
			index2 = pbLine.indexOf("\t", index + 1);
			if (index2 > index) {
				obj.setSuv(pbLine.substring(index + 1, index2));
			} else {
				return obj;
			}
			index = index2;
			index2 = pbLine.indexOf("\t", index + 1);
			if (index2 > index) {
				obj.setYYID(pbLine.substring(index + 1, index2));
			} else {
				return obj;
			}

			index = index2;
			index2 = pbLine.indexOf("\t", index + 1);
			if (index2 > index) {
				obj.setUrl(pbLine.substring(index + 1, index2));
			} else {
				return obj;
			}

			index = index2;
			// The block start is found by searching the whole line for "\t(", not by continuing
			// from the url's end.
			index = pbLine.indexOf("\t(");
			// The block ends with the "\t)\t" that getFormatedLog writes; a value may end with ')'.
			index2 = pbLine.indexOf("\t)\t") + 1;
			// When "\t)\t" is absent, index2 becomes 0.
			if (index2 > index) {
				obj.setPingbackString(pbLine.substring(index + 2, index2));
				// The type is the text before the block's first tab, for example "cl", and is set
				// only when that text is not empty.
				if (obj.getPingbackString().indexOf("\t") > 0) {
					obj.setType(obj.getPingbackString().substring(0,
							obj.getPingbackString().indexOf("\t")));
				}
			} else {
				return obj;
			}
			// Everything after ")\t" is the user agent.
			obj.setUserAgent(pbLine.substring(index2 + 2, pbLine.length()));

		} catch (Exception e) {

		}
		return obj;
	}

	/**
	 * Skips everything up to the first tab, which is the type, and splits each later item at its
	 * first '=', so values may contain '='. Items without '=' are ignored and a repeated key keeps
	 * its last value. For "cl\ta=1\tb=x=y" the result is {a=1, b=x=y}.
	 */
	public static Map getPBMap(String pbStr) {
		Map hm = new HashMap<String, String>();
		if (pbStr == null) {
			return hm;
		}
		// A closing tab makes the last item end with a tab, like the others.
		if (!pbStr.endsWith("\t")) {
			pbStr += "\t";
		}

		int index = pbStr.indexOf("\t");
		int index2 = pbStr.indexOf("\t", index + 1);
		while (index2 > index) {
			String temp = pbStr.substring(index + 1, index2);
			try {
				if (temp.indexOf("=") != -1) {
					String k = temp.substring(0, temp.indexOf("="));
					String v = temp.substring(temp.indexOf("=") + 1, temp
							.length());
					hm.put(k, v);
				}
			} catch (Exception e) {

			}
			index = index2;
			index2 = pbStr.indexOf("\t", index + 1);
		}

		return hm;
	}

	/**
	 * Starts after the first '?', or at 0 when there is none, because indexOf returns -1. Pairs
	 * are split at their first '=', pairs with no '=' or an empty value are skipped, and values
	 * are not URL-decoded. For "p?a=1&b=&c=3" the result is {a=1, c=3}.
	 */
	public static Map getParaHm(String url) {
		Map hm = new HashMap<String, String>();
		if (url == null) {
			return hm;
		}
		int index = url.indexOf("?") + 1;
		int index2 = url.indexOf("&", index);
		while (index2 >= index) {
			String temp = url.substring(index, index2);
			if (temp != null && temp.indexOf("=") != -1
					&& temp.length() > temp.indexOf("=") + 1) {
				String k = temp.substring(0, temp.indexOf("="));
				String v = temp.substring(temp.indexOf("=") + 1, temp.length());
				hm.put(k, v);
			}
			index = index2 + 1;
			index2 = url.indexOf("&", index);
		}

		// The pair after the last '&' has no closing '&', so the loop does not reach it.
		if (url.length() > index) {
			String temp = url.substring(index, url.length());
			if (temp != null && temp.indexOf("=") != -1
					&& temp.length() > temp.indexOf("=") + 1) {
				String k = temp.substring(0, temp.indexOf("="));
				String v = temp.substring(temp.indexOf("=") + 1, temp.length());
				hm.put(k, v);
			}
		}

		return hm;
	}

	/**
	 * Joins the bracketed time and the rebuilt body with a tab, which puts the time first as
	 * getPBObject expects; returns "" when either part is missing.
	 */
	private static String format(String inLine) {
		String outLine = "";
		String[] str = getValues(inLine);
		if (str != null) {
			String[] v = getFormatedLog(str);
			if (v != null && v[0] != null && v[1] != null) {
				outLine = v[0] + "\t" + v[1];
			}
		}
		return outLine;
	}

	/**
	 * Cuts seven fields by position: the text before the first space, the text inside [...], the
	 * GET target up to " HTTP", then the segments between the first and last `" "`, between the
	 * last `" "` and the last `" `, between that and the last space, and after the last space. If
	 * a cut throws, the fields already set stay and the rest remain null.
	 */
	public static String[] getValues(String str) {
		String[] values = new String[7];
		try {
			if (str == null) {
				return null;
			}
			values[0] = str.substring(0, str.indexOf(" "));
			values[1] = str.substring(str.indexOf("[") + 1, str.indexOf("]"));
			// A request that is not a GET has no target here.
			values[2] = str.indexOf("GET ") < 0 ? null : str.substring(str.indexOf("GET ") + 4, str
					.indexOf(" HTTP"));
			values[3] = str
					.substring(str.indexOf("\" \"") + 3, str.lastIndexOf("\" \""));
			values[4] = str.substring(str.lastIndexOf("\" \"") + 3, str
					.lastIndexOf("\" "));
			values[5] = str.substring(str.lastIndexOf("\" ") + 2, str
					.lastIndexOf(" "));
			values[6] = str.substring(str.lastIndexOf(" ") + 1, str.length());
		} catch (Exception e) {

		}
		return values;
	}

	/**
	 * Builds the body so that getPBObject reads ip, suv, YYID and url from fields 0, 6, 5 and 3,
	 * then the "(" block of decoded parameters, then field 4 as the user agent. When there is no
	 * GET target, nothing is appended and out[0] stays null.
	 */
	private static String[] getFormatedLog(String[] str) {
		String[] out = new String[2];
		StringBuffer sb = new StringBuffer();
		try {
			if (str != null && str[2] != null) {
				sb.append(str[0]);
				sb.append("\t");
				out[0] = str[1];
				sb.append(str[6]);
				sb.append("\t");
				sb.append(str[5]);
				sb.append("\t");
				sb.append(str[3]);
				sb.append("\t");
				sb.append("(");
				// The block opens with the target's file name between the last '/' and the last
				// '.', so "/cl.gif?..." gives "cl".
				int index = str[2].indexOf("?");
				if (index != -1) {
					String pbfile = str[2].substring(0, str[2]
							.indexOf("?"));
					sb.append(pbfile.substring(pbfile.lastIndexOf("/") + 1,
							pbfile.lastIndexOf(".")));
				}
				// Without a '?', index goes from -1 to 0, and the whole target is parsed as
				// parameters.
				index++;
				int index2 = index;
				while (index < str[2].length()) {
					index2 = str[2].indexOf("&", index);
					if (index2 < 0) {
						index2 = str[2].length();
					}
					int sig_eq = str[2].indexOf('=', index);
					// A parameter without '=' is skipped; the next one's '=' is not its own.
					if (sig_eq >= 0 && sig_eq < index2) {
						String k = str[2].substring(index, sig_eq);
						// The uigs_t parameter is dropped from the block.
						if (!k.equals("uigs_t")) {
							String v;
							if (k.equals("uigs_refer")
									&& str[2].startsWith("http://", sig_eq + 1)) {
								v = str[2].substring(sig_eq + 1);
								index2 = str[2].length();
							} else {
								v = str[2].substring(sig_eq + 1, index2);
							}

							sb.append("\t");
							sb.append(k);
							sb.append("=");
							String dv = v;
							try {
								// If decoding fails, the raw value is kept and a warning goes to
								// standard error.
								dv = URLDecoder.decode(v, "utf-8");
							} catch (Exception e) {
								System.err
										.println("[WARN] decode utf-8 fail for:"
												+ v
												+ ", error message:"
												+ e.getLocalizedMessage());
							}
							// Tabs and line breaks become spaces so that a value cannot split the
							// tab-separated layout that getPBObject and getPBMap parse.
							if(dv.indexOf("\t") != -1 
									|| dv.indexOf("\n") != -1
									|| dv.indexOf("\r") != -1) {
								dv = dv.replace("\t", " ").replace("\r"," ").replace("\n", " ");
							}
							sb.append(dv);
						}
					}
					index = index2 + 1;
				}
				sb.append("\t");
				sb.append(")");
				sb.append("\t");
				sb.append(str[4]);
			}
			out[1] = sb.toString();

		} catch (Exception e) {
		}
		return out;
	}

	/**
	 * Parses the last assigned sample line and prints its time field.
	 */
	public static void main(String[] args) {
		String pbLine = "01/Sep/2009:00:00:00 +0800\t203.0.113.10\t1251730657651039\t-\thttp://v.evrovan.com/v?w=06060500&query=%D2%BB%C6%F0%C0%B4%BF%B4%C1%F7%D0%C7%D3%EA+11&\t(cl\tuigs_productid=video\tuigs_reffer=http://tv.evrovan.com/series/yqlklxy.html\tuigs_cookie=SUID=62115CDA097B0A0A4A9BE0B800078AE8\tuigs_uuid=1251735175605273\trn=414\tstype=2\thtn=16\tqcn=0\thbn=10\tquery=%D2%BB%C6%F0%C0%B4%BF%B4%C1%F7%D0%C7%D3%EA+11\tuigs_version=v1.0\tuigs_cl=video_title1&href=http://www.126dv.com/programs/view-20098184181762210.htm\t)\tMozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; icafe8; .NET CLR 1.1.4322; .NET CLR 2.0.50727)";

		pbLine = "203.0.113.20 [27/Oct/2009:18:48:36 +0800] \"GET /cl.gif?uigs_productid=web&uigs_t=1256640497796029&uigs_uuid=1256640485171344&uigs_pbtag=A&query=%25B9%25FE%25B9%25FE%25CD%25E2%25B9%25D2&rn=306299&stype=0&htn=10&qcn=0&hbn=0&uuid=3eed5ca6-eab2-49c9-9c7a-e037c5ad19be&adn=0&qflag=0&qtype=0&scrnwi=1440&scrnhi=900&uigs_version=v1.1&uigs_reffer=http%3A%2F%2Fwww.evrovan.com%2Fweb%3Fquery%3D%25B9%25FE%25B9%25FE%25CD%25E2%25B9%25D2%26_asf%3Dwww.evrovan.com%26_ast%3D1256640389%26w%3D01015002%26p%3D40040100&uigs_st=12&uigs_cl=close%3D12 HTTP/1.1\" \"http://www.evrovan.com/web?query=%B9%FE%B9%FE%CD%E2%B9%D2&_ast=1256640384&_asf=www.evrovan.com&w=01029901&num=10&p=40040100&dp=1\" \"Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; InfoPath.2; .NET CLR 3.0.04506.648; .NET CLR 3.5.21022)\" 24E0EBE852A0A0EDA55B9A606A05BF1F 1253067737890923";

		pbLine = "203.0.113.20 [27/Oct/2009:18:48:36 +0800] \"GET /pv.gif?uigs_productid=music&uigs_t=1343648149696593&uigs_uuid=1343648149696266&uigs_page=index_new&uigs_version=v1.1&uigs_refer=http%3A%2F%2Fwww.evrovan.com%2F HTTP/1.1\" \"http://www.evrovan.com/web?query=%B9%FE%B9%FE%CD%E2%B9%D2&_ast=1256640384&_asf=www.evrovan.com&w=01029901&num=10&p=40040100&dp=1\" \"Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; InfoPath.2; .NET CLR 3.0.04506.648; .NET CLR 3.5.21022)\" 24E0EBE852A0A0EDA55B9A606A05BF1F 1253067737890923";
		PBObject obj = UIGSTool.getPBObject(pbLine);

		System.out.println(obj.getTime());

	}
}
