// Stand-in for the Baidu map SDK 2.x Overlay: a layer a MapView holds.
package com.baidu.mapapi.map;

public class Overlay {
}
