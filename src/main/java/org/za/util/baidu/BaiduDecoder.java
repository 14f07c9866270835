/*
 * Decodes compact base64-style geometry strings into coordinate points and converts points between
 * two planar and angular coordinate systems by banded polynomial tables. parseGeo calls decodeGeo,
 * which splits the string into absolute blocks, relative pairs and group separators using
 * decodeBlock13, decodePair8 and base64Value. It then passes the first pair to convertMC2LL.
 * convertLL2MC and getSurroundPoint run the reverse direction, and both directions share
 * convertor, which evaluates one ten-coefficient table row. runBaiduScript decodes a standard
 * base64 string separately through a JavaScript engine.
 */
package org.za.util.baidu;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class BaiduDecoder {
	// Marker characters: block start, then the type prefixes for types 2, 1 and 0
	private static char[] GEO_MARKERS = new char[] { '=', '.', '-', '*' };
	// Deltas above this value encode negative offsets
	private static int WRAP_LIMIT = 8388608;
	/**
	 * Descending thresholds on the absolute y value; index i selects row MC2LL[i], and the final
	 * 0.0 makes every non-negative value match some band.
	 */
	private static double[] MCBAND = new double[] { 12890594.86D, 8362377.87D,
			5591021D, 3481989.83D, 1678043.12D, 0.0D };
	private static String BASE64_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
	/**
	 * Each row holds ten coefficients in the layout convertor expects: x offset and scale, seven
	 * polynomial terms for y, then the y divisor.
	 */
	private static double[][] MC2LL = {
			{ 1.410526172116255E-8D, 8.98305509648872E-6D, -1.9939833816331D,
					200.9824383106796D, -187.2403703815547D, 91.6087516669843D,
					-23.38765649603339D, 2.57121317296198D, -0.03801003308653D,
					17337981.2D },
					{ -7.435856389565537E-9D, 8.983055097726239E-6D,
						-0.78625201886289D, 96.32687599759846D, -1.85204757529826D,
						-59.36935905485877D, 47.40033549296737D,
						-16.50741931063887D, 2.28786674699375D, 10260144.86D },
						{ -3.030883460898826E-8D, 8.98305509983578E-6D,
							0.30071316287616D, 59.74293618442277D, 7.357984074871D,
							-25.38371002664745D, 13.45380521110908D,
							-3.29883767235584D, 0.32710905363475D, 6856817.37D },
							{ -1.981981304930552E-8D, 8.983055099779535E-6D,
								0.03278182852591D, 40.31678527705744D, 0.65659298677277D,
								-4.44255534477492D, 0.85341911805263D, 0.12923347998204D,
								-0.04625736007561D, 4482777.06D },
								{ 3.09191371068437E-9D, 8.983055096812155E-6D, 6.995724062E-5D,
									23.10934304144901D, -2.3663490511E-4D, -0.6321817810242D,
									-0.00663494467273D, 0.03430082397953D, -0.00466043876332D,
									2555164.4D },
									{ 2.890871144776878E-9D, 8.983055095805407E-6D, -3.068298E-8D,
										7.47137025468032D, -3.53937994E-6D, -0.02145144861037D,
										-1.234426596E-5D, 0.00010322952773D, -3.23890364E-6D,
										826088.5D } };

	/**
	 * Descending latitude thresholds; index i selects row LL2MC[i] in convertLL2MC.
	 */
	private static int[] LLBAND = new int[] { 75, 60, 45, 30, 15, 0 };

	/**
	 * Same ten-coefficient row layout as MC2LL, filled in the static block.
	 */
	private static double[][] LL2MC;

	// JavaScript base64 decoder evaluated by runBaiduScript
	private static String js;

	static {
		LL2MC = new double[][] {
				{ -0.0015702102444D, 111320.7020616939D, 1.704480524535203E15D,
					-1.033898737604234E16D, 2.611266785660388E16D,
					-3.51496691766537E16D, 2.659570071840392E16D,
					-1.072501245418824E16D, 1.800819912950474E15D, 82.5D },
					{ 0.0008277824516172526D, 111320.7020463578D, 647795574.6671607D,
						-4082003173.641316D, 10774905663.51142D, -15171875531.51559D,
						12053065338.62167D, -5124939663.577472D, 913311935.9512032D,
						67.5D },
						{ 0.00337398766765D, 111320.7020202162D, 4481351.045890365D,
							-23393751.19931662D, 79682215.47186455D, -115964993.2797253D,
							97236711.15602145D, -43661946.33752821D, 8477230.501135234D,
							52.5D },
							{ 0.00220636496208D, 111320.7020209128D, 51751.86112841131D,
								3796837.749470245D, 992013.7397791013D, -1221952.21711287D,
								1340652.697009075D, -620943.6990984312D, 144416.9293806241D,
								37.5D },
								{ -3.441963504368392E-4D, 111320.7020576856D, 278.2353980772752D,
									2485758.690035394D, 6070.750963243378D, 54821.18345352118D,
									9540.606633304236D, -2710.55326746645D, 1405.483844121726D,
									22.5D },
									{ -3.218135878613132E-4D, 111320.7020701615D, 0.00369383431289D,
										823725.6402795718D, 0.46104986909093D,
										2351.343141331292D, 1.58060784298199D,
										8.77738589078284D, 0.37238884252424D, 7.45D } };

		js = "var b5 = \"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=\";function bM(cD) { var cB = \"\"; var cK, cI, cG = \"\"; var cJ, cH, cF, cE = \"\"; var cC = 0; var T = /[^A-Za-z0-9\\+\\/\\=]/g; if (!cD || T.exec(cD)) {     return cD } cD = cD.replace(/[^A-Za-z0-9\\+\\/\\=]/g, \"\"); do {  cJ = b5.indexOf(cD.charAt(cC++)); cH = b5.indexOf(cD.charAt(cC++)); cF = b5.indexOf(cD.charAt(cC++)); cE = b5.indexOf(cD.charAt(cC++)); cK = (cJ << 2) | (cH >> 4); cI = ((cH & 15) << 4) | (cF >> 2); cG = ((cF & 3) << 6) | cE; cB = cB + String.fromCharCode(cK); if (cF != 64) {     cB = cB + String.fromCharCode(cI) } if (cE != 64) {     cB = cB + String.fromCharCode(cG)  }  cK = cI = cG = \"\";   cJ = cH = cF = cE = \"\"} while (cC < cD.length); return cB}";
	}

	/**
	 * A new engine is created and the script evaluated on every call. Any exception, including a
	 * null engine when none is registered, is printed and the input is returned unchanged.
	 */
	public static String runBaiduScript(String input) {
		ScriptEngineManager mgr = new ScriptEngineManager();
		ScriptEngine engine = mgr.getEngineByName("JavaScript");
		try {
			engine.eval(js);
			Invocable inv = (Invocable) engine;
			return String.valueOf(inv.invokeFunction("bM", input));
		} catch (Exception e) {
			System.out.println(e);
		}
		return input;
	}

	/**
	 * Returns null for null or empty input, undecodable input, or a type other than 1 or 2.
	 * Otherwise only the first x,y pair of the first group is converted.
	 */
	public static BaiduPoint parseGeo(String geoString) {
		if (geoString == null || geoString.equals("")) {
			return null;
		}
		BaiduGeo geo = decodeGeo(geoString);
		BaiduPoint result = null;
		if (geo != null) {
			switch (geo.getGeoType()) {
			case 1: {
				List<Double> coords = geo.getGeo().get(0);
				int i = 0;
				int last = coords.size() - 1;
				// Requires at least two values in the first group; with fewer, the result stays
				// null.
				if (i < last) {
					BaiduPoint point = new BaiduPoint(
							coords.get(i),
							coords.get(i + 1));
					result = convertMC2LL(point);
				}
				break;
			}
			case 2: {
				BaiduPoint point = new BaiduPoint(
						geo.getGeo().get(0).get(0),
						geo.getGeo().get(0).get(1));
				result = convertMC2LL(point);
				break;
			}
			default:
				break;
			}
		}
		if (result != null) {
			// Rounds half up, so 121.5599061029 becomes 121.559906.
			BigDecimal bd = new BigDecimal(result.getLon());
			double lon = bd.setScale(6, RoundingMode.HALF_UP).doubleValue();
			result.setLon(lon);
			bd = new BigDecimal(result.getLat());
			double lat = bd.setScale(6, RoundingMode.HALF_UP).doubleValue();
			result.setLat(lat);
		}
		return result;
	}

	/**
	 * The first character picks the type and the rest is scanned left to right. '=' starts a
	 * 13-character absolute pair, ';' closes the current group, and anything else is an
	 * 8-character pair relative to the last one. Values left after the final ';' are never added
	 * to a group. A truncated or invalid chunk makes the whole result null.
	 */
	public static BaiduGeo decodeGeo(String encoded) {
		int type = geoTypeOf(encoded.charAt(0));
		String body = encoded.substring(1);
		int pos = 0;
		int len = body.length();
		List<Integer> ints = new ArrayList<>();
		List<List<Double>> groups = new ArrayList<>();

		int status = -1;
		// After a ';' the list is cleared, so each new group must open with an absolute block or
		// decodePair8 fails for lack of a previous pair.
		while (pos < len) {
			if (body.charAt(pos) == GEO_MARKERS[0]) {
				if (len - pos < 13) {
					return null;
				}
				status = decodeBlock13(body.substring(pos, pos + 13),
						ints);
				if (status < 0) {
					return null;
				}
				pos += 13;
			} else {
				if (body.charAt(pos) == ';') {
					List<Double> temp = new ArrayList<>();
					for (Integer in : ints) {
						temp.add(in.doubleValue());
					}
					groups.add(temp);
					ints.clear();
					pos++;
				} else {
					if (len - pos < 8) {
						return null;
					}
					status = decodePair8(
							body.substring(pos, pos + 8), ints);
					if (status < 0) {
						return null;
					}
					pos += 8;
				}
			}
		}
		int groupCount = groups.size();
		// Scales every value down by 100, so a decoded integer 1234567 becomes 12345.67.
		for (int g = 0; g < groupCount; g++) {
			int size = groups.get(g).size();
			for (int k = 0; k < size; k++) {
				Double t = groups.get(g).get(k);
				t = t / 100.0D;
				groups.get(g).set(k, t);
			}
		}
		BaiduGeo geo = new BaiduGeo();
		geo.setGeoType(type);
		geo.setGeo(groups);
		return geo;
	}

	/**
	 * Unrecognised characters give -1, which parseGeo treats as unknown and returns null for.
	 */
	public static int geoTypeOf(char c) {
		int type = -1;
		if (c == GEO_MARKERS[1]) {
			type = 2;
		} else if (c == GEO_MARKERS[2]) {
			type = 1;
		} else if (c == GEO_MARKERS[3]) {
			type = 0;
		}
		return type;
	}

	// Decodes an absolute coordinate pair: marker followed by 6 + 6 base64 digits
	public static int decodeBlock13(String block, List<Integer> out) {
		// Digits are little-endian: digit i is shifted left by 6*i bits. For example, a second x
		// digit 'B' (value 1) adds 64. Negative return codes identify the failing digit position.
		int i = 0;
		int lonSum = 0;
		int latSum = 0;

		int v = 0;
		for (; i < 6; i++) {
			v = base64Value(block.substring(1 + i, 1 + i + 1));
			if (v < 0) {
				return -1 - i;
			}
			lonSum = lonSum + (v << 6 * i);

			v = base64Value(block.substring(7 + i, 7 + i + 1));
			if (v < 0) {
				return -7 - i;
			}
			latSum = latSum + (v << 6 * i);
		}
		out.add(lonSum);
		out.add(latSum);
		return 0;
	}

	// Decodes a coordinate pair relative to the previous one: 4 + 4 base64 digits
	public static int decodePair8(String block, List<Integer> out) {
		// Needs a previous pair at the list end to add the deltas to.
		int size = out.size();
		if (size < 2) {
			return -1;
		}
		int lonSum = 0;
		int latSum = 0;

		int v = 0;
		for (int i = 0; i < 4; i++) {
			v = base64Value(block.substring(i, i + 1));
			if (v < 0) {
				return -1 - i;
			}
			lonSum += (v << 6 * i);
			v = base64Value(block.substring(4 + i, 4 + i + 1));
			if (v < 0) {
				return -5 - i;
			}
			latSum += (v << 6 * i);
		}
		// Four digits give 0 to 16777215; values above the limit become negative, so 8388610 maps
		// to -2.
		if (lonSum > WRAP_LIMIT) {
			lonSum = WRAP_LIMIT - lonSum;
		}
		if (latSum > WRAP_LIMIT) {
			latSum = WRAP_LIMIT - latSum;
		}
		// Each new pair is the previous pair plus the signed deltas, appended so the next relative
		// pair chains from it.
		out.add(out.get(size - 2) + lonSum);

		out.add(out.get(size - 1) + latSum);

		return 0;
	}

	/**
	 * Only the first character is tested against the ranges, which assumes a one-character string;
	 * '=' and all other characters return -1.
	 */
	public static int base64Value(String s) {
		int code = s.codePointAt(0);
		if (s.compareTo("A") >= 0 && s.compareTo("Z") <= 0) {
			return code - 'A';
		}
		if (s.compareTo("a") >= 0 && s.compareTo("z") <= 0) {
			return 26 + code - 'a';
		}
		if (s.compareTo("0") >= 0 && s.compareTo("9") <= 0) {
			return 52 + code - '0';
		}
		if (s.equals("+")) {
			return 62;
		}
		if (s.equals("/")) {
			return 63;
		}
		return -1;
	}

	/**
	 * Chooses the first row whose threshold the latitude reaches. For example, 31.16 passes 30 and
	 * uses row index 3. A negative latitude matches none of them, so the second loop uses the
	 * mirrored thresholds: -31 matches -30, also row 3.
	 */
	public static BaiduPoint convertLL2MC(BaiduPoint point) {
		double[] band = null;
		for (int i = 0; i < LLBAND.length; i++) {
			if (point.getLat() >= LLBAND[i]) {
				band = LL2MC[i];
				break;
			}
		}
		if (band == null) {
			for (int i = 0; i < LLBAND.length; i++) {
				if (point.getLat() <= -LLBAND[i]) {
					band = LL2MC[i];
					break;
				}
			}
		}
		BaiduPoint converted = convertor(point, band);
		BigDecimal bgLon = new BigDecimal(converted.getLon());
		BigDecimal bgLat = new BigDecimal(converted.getLat());

		// Rounds half up to two decimals.
		BaiduPoint result = new BaiduPoint(
				bgLon.setScale(2, RoundingMode.HALF_UP).doubleValue(),
				bgLat.setScale(2, RoundingMode.HALF_UP).doubleValue());

		return result;
	}

	/**
	 * The band is chosen by |y| alone, so points mirrored across zero use the same row.
	 */
	public static BaiduPoint convertMC2LL(BaiduPoint point) {
		double[] band = null;
		BaiduPoint abs = new BaiduPoint(Math.abs(point.getLon()),
				Math.abs(point.getLat()));
		for (int i = 0; i < MCBAND.length; i++) {
			if (abs.getLat() >= MCBAND[i]) {
				band = MC2LL[i];
				break;
			}
		}
		BaiduPoint result = convertor(point, band);
		return result;
	}

	/**
	 * The band row must not be null. The formula is x' = b0 + b1*|x|, and y' is a sixth-degree
	 * polynomial in |y|/b9. Signs of the input are then restored, so results are symmetric about
	 * zero.
	 */
	public static BaiduPoint convertor(BaiduPoint point, double[] band) {
		double lon = band[0] + band[1] * Math.abs(point.getLon());
		double ratio = Math.abs(point.getLat()) / band[9];
		double lat = band[2] + band[3] * ratio + band[4] * ratio * ratio + band[5]
				* ratio * ratio * ratio + band[6] * ratio * ratio * ratio * ratio
				+ band[7] * ratio * ratio * ratio * ratio * ratio + band[8]
						* ratio * ratio * ratio * ratio * ratio * ratio;

		lon *= (point.getLon() < 0.0D ? -1 : 1);
		lat *= (point.getLat() < 0.0D ? -1 : 1);

		return new BaiduPoint(lon, lat);
	}

	/**
	 * Converts the center, then offsets it by radius in converted units on both axes. The result
	 * is formatted as "(x1,y1;x2,y2)", lower-left then upper-right, to two decimals.
	 */
	public static String getSurroundPoint(BaiduPoint center, int radius) {
		center = convertLL2MC(center);
		BaiduPoint lowerLeft = new BaiduPoint(center.getLon() - radius,
				center.getLat() - radius);
		BaiduPoint upperRight = new BaiduPoint(center.getLon() + radius,
				center.getLat() + radius);

		String result = "(" + new BigDecimal(lowerLeft.getLon()
				).setScale(2, RoundingMode.HALF_UP) + "," + new BigDecimal(lowerLeft.getLat()).setScale(2, RoundingMode.HALF_UP) + ";" + new BigDecimal(upperRight
						.getLon()).setScale(2, RoundingMode.HALF_UP) + "," + new BigDecimal(upperRight.getLat()).setScale(2, RoundingMode.HALF_UP) + ")";

		return result;
	}

	public static void main(String[] args) {
		BaiduPoint b = new BaiduPoint(121.5599061029D, 31.160104511865D);
		System.out.println(getSurroundPoint(b, 1000));
	}
}
