/*
 * Lets the user tap a point on a hybrid Google Map, labels it with a grid reference, and saves a
 * KML file of square grid cells around it. A map tap replaces the marker and titles it with the
 * label from deg2mgrs. Tapping that marker's info window opens a dialog, and the chosen cell size
 * and count go to kmlFile. kmlFile lays out the cells in UTM metres, turns each corner back into
 * latitude and longitude with UTM2Deg, draws the cells in red and collects the KML text in
 * savefile, then opens the system document picker; onActivityResult writes savefile to the chosen
 * document, so savefile and fileName2 carry state between those two steps. The tap and info-window
 * handlers exist only once onMapReady has passed its location permission check, either at first or
 * when it is rerun after a grant.
 */
package com.evvinor.kmlgenerator

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

const val CREATE_FILE = 1
private const val REQUEST_CODE_PERMISSIONS = 10

/**
 * allPermissionsGranted requires both of these, so after a permission request a denied storage
 * permission finishes the activity even when location was granted.
 */
private val REQUIRED_PERMISSIONS = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.ACCESS_FINE_LOCATION
)

class MapsActivity : AppCompatActivity(), OnMapReadyCallback {

    // Point of the latest map tap, or the initial point for a null tap; null until the first tap.
    // The dialog's OK button zooms the camera to it.
    var location: LatLng? = null
    // Assigned in onMapReady before the permission check, so onRequestPermissionsResult can pass
    // it back into onMapReady and kmlFile can draw on it.
    private lateinit var mMap: GoogleMap
    // KML text built by kmlFile and held until onActivityResult writes it out.
    private var savefile = ""
    // Name of the KML file, also used as the schema name and id inside it and as the picker's
    // suggested title.
    private var fileName2 = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)
        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // The map arrives asynchronously; onMapReady runs once it is ready.
        mapFragment.getMapAsync(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap.mapType = GoogleMap.MAP_TYPE_HYBRID // 地図のタイプ
        // Permission is requested only when both fine and coarse location are denied; either one
        // lets the setup go on.
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            // REQUEST_CODE_PERMISSIONS is matched in onRequestPermissionsResult, which finishes the
            // activity unless every permission in REQUIRED_PERMISSIONS is granted, and otherwise
            // runs onMapReady again.
            ActivityCompat.requestPermissions(
                this,
                REQUIRED_PERMISSIONS,
                REQUEST_CODE_PERMISSIONS
            )
            // Until then, the map is left without the location layer and without the click
            // handlers below.
            return
        }
        mMap.isMyLocationEnabled = true //現在地の表示
        val settings = mMap.uiSettings
        settings.isZoomControlsEnabled = true //拡大縮小ボタンの表示
        settings.isMyLocationButtonEnabled = true //現在地ボタンの表示
        // 初期位置にマーカーを置いてカメラを移動

        val tsukubatower = LatLng(36.34462, 140.44730) // 初期位置の緯度経度
        // Captured by both listeners below: the tap handler swaps it for a new marker, and the
        // info-window handler reads its title.
        var mMarker = mMap.addMarker(
            MarkerOptions().position(tsukubatower).title(getString(R.string.marker))
        )
        // Set by each tap; the info-window handler reads it only past the title check, which fails
        // while the initial marker is still current.
        lateinit var utmg: Pair<String, String>
        // Zoom target for tap animations, carried from one tap to the next.
        var latlngzoom = 6.0f
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(tsukubatower, latlngzoom)) //カメラ位置を移動して、zoom値変更
        mMap.setOnMapClickListener(object : GoogleMap.OnMapClickListener { // 地図上任意点クリックした時の処理ここから//
            override fun onMapClick(latLng: LatLng?) {
                // Removes the previous marker, the initial one on the first tap, so the new marker
                // replaces it.
                mMarker!!.remove() // 前に置いたマーカーをリムーブ
                if (latLng != null) {
                    location = LatLng(latLng.latitude, latLng.longitude)
                    utmg = deg2mgrs(latLng.latitude, latLng.longitude) // 任意座標のUTM表記
                } else {
                    location = tsukubatower
                    utmg = deg2mgrs(tsukubatower.latitude, tsukubatower.longitude) // 初期位置のUTM表記
                }
                // タイトルにMGRS表記を挿入
                // The marker title carries the MGRS label, which the info-window check uses to
                // tell this marker from the initial one.
                mMarker = mMap.addMarker(MarkerOptions().position(location!!).title(utmg.second))
                val zoom = mMap.cameraPosition.zoom
                // Steps in by 2 per tap until the target reaches 14: from 6, taps at unchanged
                // zoom give 8, 10, 12, 14, and then 14 stays. A user zoom above the target, say
                // 16, becomes the new target; with target 8, a user zoom-out to 4 gives 6.
                if (zoom <= latlngzoom) { // 利用者がzoom値を上げた場合はそれを維持
                    if (latlngzoom < 14) {
                        latlngzoom = zoom + 2.0f
                    }
                } else {
                    latlngzoom = zoom
                }
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, latlngzoom))
            }
        })
        // 地図上任意点クリックした時の処理ここまで//
        mMap.setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener {
            // タイトルクリック処理ここから//
            override fun onInfoWindowClick(marker: Marker) { // タイトルクリック
                // The initial marker keeps the title from R.string.marker while tapped markers
                // carry the grid label, so the dialog opens only after a tap.
                if (mMarker!!.title != getString(R.string.marker)) { // mMarkerタイトルが初期マーカーでなければ
                    // Item positions match the cases of the when below: 500 m or 1 km cells, in
                    // grids of 1, 3 or 5 per side.
                    val items = arrayOf<CharSequence>(
                        "500m 1 x 1", "500m 3 x 3", "500m 5 x 5",
                        "1km 3 x 3", "1km 5 x 5"
                    )
                    // Starts at 0 to match the item checked when the dialog opens; each radio
                    // click overwrites it.
                    var selectedId = 0
                    val dlg: androidx.appcompat.app.AlertDialog.Builder =
                        androidx.appcompat.app.AlertDialog.Builder(this@MapsActivity)
                    dlg.setTitle("Select grid size and number")
                    dlg.setSingleChoiceItems(items, 0,
                        DialogInterface.OnClickListener { di, element
                            -> selectedId = element // ラジオボタンクリック
                        })
                    dlg.setPositiveButton("OK",
                        DialogInterface.OnClickListener { di, i ->
                            mMap.animateCamera( // OKクリック時にカメラzoom
                                CameraUpdateFactory.newLatLngZoom(
                                    location,
                                    14.0f
                                )
                            )
                            // selectedId comes from the five item positions, 0 to 4.
                            when (selectedId) {
                                0 -> kmlFile(500, 1, utmg)
                                1 -> kmlFile(500, 3, utmg)
                                2 -> kmlFile(500, 5, utmg)
                                3 -> kmlFile(1000, 3, utmg)
                                4 -> kmlFile(1000, 5, utmg)
                            }
                        })
                    // A null listener just dismisses the dialog, so no file is made.
                    dlg.setNegativeButton("Cancel", null)
                    dlg.show()
                } // タイトルクリック処理ここまで//
            }
        })
    }

    // Takes degrees and returns the spaced UTM string (zone, band, easting, northing) as first and
    // the compact grid label as second.
    private fun deg2mgrs(lat: Double, lng: Double): Pair<String, String> { // 緯度経度からUTM座標とⅯGRS座標
        // Six-degree zones: longitude 140.4473 gives 140.4473 / 6 + 31 = 54.41, so zone 54.
        val zone = floor((lng / 6 + 31)).toInt()
        val band = when {
            lat < -72 -> 'C'.code
            lat < -64 -> 'D'.code
            lat < -56 -> 'E'.code
            lat < -48 -> 'F'.code
            lat < -40 -> 'G'.code
            lat < -32 -> 'H'.code
            lat < -24 -> 'J'.code
            lat < -16 -> 'K'.code
            lat < -8 -> 'L'.code
            lat < 0 -> 'M'.code
            lat < 8 -> 'N'.code
            lat < 16 -> 'P'.code
            lat < 24 -> 'Q'.code
            lat < 32 -> 'R'.code
            lat < 40 -> 'S'.code
            lat < 48 -> 'T'.code
            lat < 56 -> 'U'.code
            lat < 64 -> 'V'.code
            lat < 72 -> 'W'.code
            else -> 'X'.code
        }
        val latRad = lat * PI / 180
        // Zone 54's central meridian is 54 * 6 - 183 = 141 degrees, so longitude 140.4473 gives an
        // offset of about -0.553 degrees.
        val lonRad = lng * PI / 180 - (zone * 6 - 183) * PI / 180 // UTM座標は経度6度ごとに座標系が切り替わるので中央経線からの差
        // 0.5 * ln((1 + s) / (1 - s)) is the inverse hyperbolic tangent of s = cos(lat) *
        // sin(offset), which n and c then scale and correct.
        val aa = ln((1 + cos(latRad) * sin(lonRad)) / (1 - cos(latRad) * sin(lonRad))) * 0.5
        val n = aa * 0.9996 * 6399593.62 / (1 + 0.0820944379.pow(2.0) * cos(latRad).pow(2.0)).pow(0.5)
        val c = 0.0820944379.pow(2.0) / 2 * aa.pow(2.0) * cos(latRad).pow(2.0)
        // Adds the 500000 m false easting and rounds to hundredths of a metre as round(v * 100) *
        // 0.01.
        val x2 = Math.round((n * (1 + c / 3) + 500000) * 100) * 0.01 // 小数点以下2桁
        // m is zero when the offset from the central meridian is zero, so on that meridian y
        // reduces to the meridian series below.
        val m = (atan(tan(latRad) / cos(lonRad)) - latRad) * 0.9996 * 6399593.625 /
                sqrt(1 + cos(latRad).pow(2.0) * 0.006739496742) *
                (1 + aa.pow(2.0) * 0.003369748371 * cos(latRad).pow(2.0))
        val lat2Rad = lat * 2.0 * PI / 180
        val j2 = sin(lat2Rad) / 2 + latRad
        val j4 = j2 * 3 + sin(lat2Rad) * cos(latRad).pow(2.0)
        var y = m + (latRad - j2 * 0.005054622556 + j4 * 4.258201531e-05 / 4 -
                (5 * j4 / 4 + sin(lat2Rad) * cos(latRad).pow(2.0) * cos(latRad).pow(2.0)) * 1.674057895e-07 / 3) *
                6397033.7875500005 // yは赤道からの距離
        var y2: Double
        // Bands C to M lie south of the equator and get the 10,000,000 m false northing.
        if (band < 'N'.code) y += 10000000 // 南半球
        // Rounded to hundredths like the easting; the %07.0f formats below then round both to
        // whole metres.
        y2 = Math.round(y * 100) * 0.01
        // With zone 54, band S, easting 450460 and northing 4022300 this gives "54 S 0450460
        // 4022300", 20 characters, the layout that kmlFile and UTM2Deg parse.
        val grs = String.format(Locale.ENGLISH, "%02d", zone) + " " + band.toChar() + " " +
                String.format(Locale.ENGLISH, "%07.0f", x2) + " " + String.format(Locale.ENGLISH, "%07.0f", y2) // 上記の補正を入れた座標から0を補完
        val mgrsChrList =
            arrayOf("A", "B", "C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z")
        val xmgrs = String.format(Locale.ENGLISH, "%07.0f", x2) // 任意のUTM表記を取り出す
        val ymgrs = String.format(Locale.ENGLISH, "%07.0f", y2) // 同上
        // The first two of the seven digits count whole 100 km: "0450460" gives 4 and "4022300"
        // gives 40.
        val mgrsA2 = xmgrs.substring(0, 2).toInt()
        val mgrsB2 = ymgrs.substring(0, 2).toInt()
        // Zone 54 gives (56 % 3) * 8 = 16, so column 4 + 16 = 20 and letter index 19 is V. Easting
        // hundreds of km from 1 to 8 keep the index within the 24 letters.
        val column = mgrsA2 + ((zone + 2) % 3) * 8 // MGRS座標の100km区画 横方向の文字
        // Even zones add 5: (40 + 5) % 20 = 5, letter F.
        val row = (mgrsB2 + ((zone + 1) % 2) * 5) % 20 // 同上 縦方向の文字
        val squareLetters = mgrsChrList[column - 1] + mgrsChrList[row] // 初めのアルファベット表記
        // The fifth digit is the hundreds of metres: below 5 means the western half of the
        // kilometre square, and the northing digit then picks south or north. A is north-west, B
        // south-west, C north-east, D south-east; "0450460" and "4022300" have 4 and 3 there,
        // giving B.
        var okiten = xmgrs.substring(4, 5) // 500m区画の判定
        val quadrant = if (okiten.toInt() < 5) {
            okiten = ymgrs.substring(4, 5)
            if (okiten.toInt() < 5) "B" else "A"
        } else {
            okiten = ymgrs.substring(4, 5)
            if (okiten.toInt() < 5) "D" else "C"
        }
        // The label is zone, band, the two 100 km letters, the kilometre digits of easting and
        // northing, then the 500 m quadrant letter. The example above gives "54SVF5022B".
        val label = zone.toString() + band.toChar() + squareLetters + xmgrs.substring(2, 4) + ymgrs.substring(
            2,
            4
        ) + quadrant
        // The zone is not padded in the label, unlike grs, so zones below 10 give a shorter label.
        return Pair(grs, label)
    }

    // Reverses deg2mgrs's first result: reads "zone band easting northing" and returns latitude
    // first and longitude second, in degrees.
    private fun UTM2Deg(utm: String): Pair<Double, Double> { // 座標UTMの文字を緯度・経度の数字に
        // Splits on single spaces, so the fields must be separated by exactly one space, as
        // deg2mgrs and kmlFile build them.
        val utm2 = utm.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray() // 末尾の空文字を消去
        val zone = utm2[0].toInt()
        val sign = utm2[1].uppercase(Locale.ENGLISH)[0]
        val easting = utm2[2].toDouble() // UTM表記の数字の部分
        val tempN = utm2[3].toDouble()
        // Band letters after M are northern; C to M have the false northing taken back off.
        val hemisphere = if (sign > 'M') 'N' else 'S'
        val northing = if (hemisphere == 'S') tempN - 10000000 else tempN // 上記と同じく、ただし南緯の場合
        // First estimate of the latitude in radians from the northing alone, refined by the terms
        // below.
        val lat0 = northing / 6366197.724 / 0.9996
        val cos2 = cos(lat0).pow(2.0)
        val v = 6397033.7875500005 / sqrt(cos2 * 0.006739496742 + 1)
        val q = cos2 * 0.006739496742 + 1
        val r = sin(lat0) * 0.006739496742 * cos(lat0)
        // Distance from the central meridian once the 500000 m false easting is removed.
        val dx = easting - 500000
        val dRatio = dx / v
        val dCorr = (dx / v).pow(2.0) * 0.006739496742 / 2 * cos2
        val eta = dRatio * (1 - dCorr / 3)
        // sinh(eta) written out with exp.
        val sinhXi = (exp(eta) - exp(-eta)) / 2.0
        val lat2 = 2 * northing / 6366197.724 / 0.9996
        val j2 = sin(lat2) / 2 + lat0
        val j4 = j2 * 3 + sin(lat2) * cos2
        val bf = lat0 - j2 * 0.0050546225565 + 0.0050546225565.pow(2.0) * 5 / 3 * j4 / 4 -
                0.0050546225565.pow(3.0) * 35 / 27 * (j4 * 5 / 4 + sin(lat2) * cos2 * cos2) / 3
        val xi = (northing - bf * 6397033.7875500005) / v * (1 - dCorr) + lat0
        val cosDelta = cos(atan(sinhXi / cos(xi)))
        val tau = q - r * (atan(tan(xi) * cosDelta) - lat0) * 3.0 / 2
        val lat = (atan(tan(xi) * cosDelta) - lat0) * tau + lat0
        val dUp = Math.round(lat * 180 / PI * 10000000) / 10000000.0 // 緯度 小数点以下7桁
        // Adds back the zone's central meridian, zone * 6 - 183 degrees, which deg2mgrs
        // subtracted.
        val dSita = Math.round((atan(sinhXi / cos(xi)) * 180 / PI + zone * 6 - 183) * 10000000) / 10000000.0 // 経度
        return Pair(dUp, dSita)
    }

    // gridSize is 500 or 1000 metres and gridNo the cells per side; utmg is a deg2mgrs result.
    // Rewrites savefile and fileName2, draws on mMap, then opens the picker.
    fun kmlFile(gridSize: Int, gridNo: Int, utmg: Pair<String, String>) { // code文字列からkml file作成
        val utm :String = utmg.first
        var mgrs :String = utmg.second
        // These indices assume the grs layout from deg2mgrs, whose zone is padded to two digits:
        // "ZZ B ", then 7 easting digits, a space, and 7 northing digits.
        val xmgrs = utm.substring(5, 12).toDouble() // UTMから取り出し
        val ymgrs = utm.substring(13, 20).toDouble() // 同上
        // Snaps the point down to the kilometre: easting 450460 gives 450000 and northing 4022300
        // gives 4022000.
        var xdfSW = floor(xmgrs / 1000) * 1000 // 左下の座標
        var ydfSW = floor(ymgrs / 1000) * 1000 // 左下の座標
        // For 500 m cells the corner moves to the half-kilometre that holds the point; with 460
        // and 300 left over it stays put.
        if (gridSize == 500) { // 500m四方の場合の左下座標点
            if (xmgrs - xdfSW >= 500) xdfSW += 500
            if (ymgrs - ydfSW >= 500) ydfSW += 500
        } else {
            // 1 km cells drop the quadrant letter, so "54SVF5022B" names a 3 x 3 file
            // "54SVF5022x3.kml".
            mgrs = mgrs.dropLast(1) // mgrsの最後の1文字(500m区画)を外す
        }
        fileName2 = mgrs + "x" + gridNo + ".kml"

        val templete0 =
            "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\r\n" +
                    "<Document id=\"root_doc\">\r\n<Schema name=\"" + fileName2 + "\" id=\"" + fileName2 + "\">\r\n" +
                    "\t<SimpleField name=\"Name\" type=\"string\"></SimpleField>\r\n" +
                    "\t<SimpleField name=\"left\" type=\"float\"></SimpleField>\r\n" +
                    "\t<SimpleField name=\"top\" type=\"float\"></SimpleField>\r\n" +
                    "\t<SimpleField name=\"right\" type=\"float\"></SimpleField>\r\n" +
                    "\t<SimpleField name=\"bottom\" type=\"float\"></SimpleField>\r\n" +
                    "\t<SimpleField name=\"id\" type=\"int\"></SimpleField>\r\n</Schema>\r\n" // スキーマ定義 タグの集まりのこと
        savefile = templete0
        // Only multi-cell files wrap their placemarks in a Folder; the closing tag below uses the
        // same test.
        if (gridNo != 1) {
            savefile += "<Folder>"
        }
        val templete1 = "<name>" + fileName2 + "</name>\r\n"
        savefile += templete1

        // グリッドの並びを基準点に合わせるためのずらし量
        val shift = when (gridNo) {
            // Centres the grid on the point's cell: with gridNo 1 and shift -1, column 1 spans
            // xdfSW to xdfSW + gridSize; with 3 and 0 the columns reach one cell west and east;
            // with 5 and 1, two each way.
            5 -> 1
            1 -> -1
            else -> 0
        }
        // id for each placemark, counting 1 to gridNo * gridNo in loop order.
        var xyCount = 1
        val xpoly = DoubleArray(6)
        val ypoly = DoubleArray(6)
        // Rows run south to north and cells west to east within each row. For gridNo 3, row 1
        // spans ydfSW - gridSize (bottom) to ydfSW (top).
        for (mcnt in 1..gridNo) { // Matrix count、Y方向（縦方向）の四角のループ回数を座標点とともに
            for (i in 1..gridNo) { // i、同上也 X方向（同上）
                val xlft = String.format(Locale.ENGLISH, "%07.0f", (i - shift - 2) * gridSize.toDouble() + xdfSW) // X方向左の座標
                val ylft = String.format(Locale.ENGLISH, "%07.0f", ydfSW + (mcnt - shift - 1) * gridSize.toDouble()) // Y方向上の座標
                val xrt = String.format(Locale.ENGLISH, "%07.0f", (i - shift - 1) * gridSize.toDouble() + xdfSW) // 同上　右
                val yrt = String.format(Locale.ENGLISH, "%07.0f", ydfSW + gridSize.toDouble() * (mcnt - shift - 2)) // 同上　下

                // Corners go top-left, top-right, bottom-right, bottom-left, each built as a UTM
                // string with the point's zone and band prefix and converted back to degrees.
                var xywgs = UTM2Deg(utm.substring(0, 5) + xlft + " " + ylft)
                // KML coordinates are longitude,latitude, so the pair's second value comes first.
                val firstPoint = xywgs.second.toString() + "," + xywgs.first.toString() + " "
                var xystring = firstPoint
                // xpoly collects latitudes and ypoly longitudes, in corner order, for the
                // polyline.
                xpoly[0] = xywgs.first
                ypoly[0] = xywgs.second
                xywgs = UTM2Deg(utm.substring(0, 5) + xrt + " " + ylft)
                xystring += xywgs.second.toString() + "," + xywgs.first.toString() + " "
                xpoly[1] = xywgs.first
                ypoly[1] = xywgs.second
                xywgs = UTM2Deg(utm.substring(0, 5) + xrt + " " + yrt)
                xystring += xywgs.second.toString() + "," + xywgs.first.toString() + " "
                xpoly[2] = xywgs.first
                ypoly[2] = xywgs.second
                xywgs = UTM2Deg(utm.substring(0, 5) + xlft + " " + yrt)
                xystring += xywgs.second.toString() + "," + xywgs.first.toString() + " "
                xpoly[3] = xywgs.first
                ypoly[3] = xywgs.second
                xystring += firstPoint // 始点に戻して四角を閉じる
                // xywgs now holds the bottom-left corner, so each cell is named by the grid label
                // of its south-west corner.
                mgrs = deg2mgrs(xywgs.first, xywgs.second).second
                var mgrsword = mgrs
                if (gridSize == 1000) {
                    mgrsword = mgrs.dropLast(1) // mgrsの最後の1文字(500m区画)を外す
                }
                // Each cell becomes a Placemark with a red outline (KML colours are aabbggrr), no
                // fill, its UTM edges as schema data and its closed ring as the polygon.
                val templete = "<Placemark>\r\n" +
                        "<name>" + mgrsword + "</name>" +
                        "\t<Style><LineStyle><color>ff0000ff</color></LineStyle><PolyStyle><fill>0</fill></PolyStyle></Style>\n" + // 四角の大枠
                        "\r\n\t<ExtendedData><SchemaData schemaUrl=\"#" + fileName2 + "\">\r\n" +
                        "\t\t<SimpleData name=\"left\">" + xlft + "</SimpleData>\r\n" +
                        "\t\t<SimpleData name=\"top\">" + ylft + "</SimpleData>\r\n" +
                        "\t\t<SimpleData name=\"right\">" + xrt + "</SimpleData>\r\n" +
                        "\t\t<SimpleData name=\"bottom\">" + yrt + "</SimpleData>\r\n" +
                        "\t\t<SimpleData name=\"id\">" + xyCount + "</SimpleData>\r\n" +
                        "\t</SchemaData></ExtendedData>\r\n" + // extended data of SchemaData to SimpleData の入れ子(nested)
                        "\t<Polygon><outerBoundaryIs><LinearRing><coordinates>" + // polygonの座標点
                        xystring + "</coordinates></LinearRing></outerBoundaryIs></Polygon>\n" +
                        "\r\n</Placemark>\r\n"
                savefile += templete
                // Draws the same ring on the map; none of these lines are removed here, so earlier
                // grids stay visible.
                mMap.addPolyline(
                    PolylineOptions()
                        .add(
                            LatLng(xpoly[0], ypoly[0]),
                            LatLng(xpoly[1], ypoly[1]),
                            LatLng(xpoly[2], ypoly[2]),
                            LatLng(xpoly[3], ypoly[3]),
                            LatLng(xpoly[0], ypoly[0])
                        ).color(Color.RED)
                )

                xyCount += 1
            }
        }
        if (gridNo != 1) {
            savefile += "</Folder>"
        }
        savefile += "\r\n</Document></kml>\r\n"

        // The text is written only when onActivityResult receives the chosen document.
        createFile(Uri.EMPTY)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        // allPermissionsGranted checks the current state of both REQUIRED_PERMISSIONS rather than
        // grantResults.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (!allPermissionsGranted()) {
                Toast.makeText(
                    this, getString(R.string.permission_grant), Toast.LENGTH_SHORT
                ).show()
                finish()
            } else {
                // mMap was assigned before the request was made, so the rerun can finish the
                // setup.
                onMapReady(mMap) // 許可された後にクリック処理を設定
            }
        }
    }

    // Stops at the first entry of REQUIRED_PERMISSIONS that is not granted.
    private fun allPermissionsGranted(): Boolean { // 許可求める
        for (permission in REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(
                    baseContext, permission
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }

    // kmlFile passes Uri.EMPTY as the initial location.
    private fun createFile(pickerInitialUri: Uri) {
        // kml生成
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/vnd.google-earth.kml+xml" // kml fileのMIME type
            putExtra(Intent.EXTRA_TITLE, fileName2)

            // Optionally, specify a URI for the directory that should be opened in
            // the system file picker before your app creates the document.
            putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri)
        }
        // CREATE_FILE is matched in onActivityResult, which writes savefile to the chosen document.
        startActivityForResult(intent, CREATE_FILE)
    }

    public override fun onActivityResult(
        requestCode: Int, resultCode: Int, resultData: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, resultData)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        // The result data contains a URI for the document or directory that
        // the user selected.
        if (requestCode == CREATE_FILE) {
            if (resultData != null) {
                try {
                    // A result without a document URI writes nothing.
                    resultData.data?.also { uri ->
                        val str: String = savefile
                        // kmlFile starts the buffer afresh, so a cancelled picker leaves nothing
                        // behind. The bytes written are UTF-8, matching the XML declaration.
                        savefile = ""
                        contentResolver.openOutputStream(uri)?.use {
                            it.write(str.toByteArray())
                        }
                    }
                } catch (e: Exception) {
                    // A failure to open or write the document is printed to the log and nothing
                    // else happens.
                    e.printStackTrace()
                }
            }
        }
    }

    // Only the about item is handled here; other items go to the superclass.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_about -> {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.this_app))
                    .setMessage(getString(R.string.explanation))
                    .setPositiveButton("OK", null)
                    .show()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
