/*
 * Holds a decoded geometry: a type code from its marker character and groups of coordinate values,
 * each group a flat x,y list.
 */
package org.za.util.baidu;

import java.util.List;

public class BaiduGeo {
	private int geoType;
	private List<List<Double>> geo;

	public int getGeoType() {
		return this.geoType;
	}

	public void setGeoType(int geoType) {
		this.geoType = geoType;
	}

	public List<List<Double>> getGeo() {
		return this.geo;
	}

	public void setGeo(List<List<Double>> geo) {
		this.geo = geo;
	}

	public static void main(String[] args) {
		System.out.println(8388608);
	}
}
