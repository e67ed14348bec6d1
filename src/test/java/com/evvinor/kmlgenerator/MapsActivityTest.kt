/*
 * Drives MapsActivity under Robolectric against the Maps stubs, acting as the user. start grants
 * permissions and builds the activity, and tap clicks the map. chooseGrid picks a dialog item and
 * returns the file-picker intent, and save feeds a content URI back through onActivityResult and
 * returns the KML written to it. Every test must call start or startGranted first, because map and
 * activity are only set there, and chooseGrid needs an earlier tap so the marker has a label. The
 * KML is parsed with the JDK DOM parser and checked against the map's polylines and reference grid
 * coordinates.
 */
package com.evvinor.kmlgenerator

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.w3c.dom.Element
import java.io.ByteArrayOutputStream
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory

@RunWith(RobolectricTestRunner::class)
class MapsActivityTest {
    private lateinit var activity: MapsActivity
    private lateinit var map: GoogleMap
    /**
     * Order matters: the permission request is compared with this list as is, and the grant
     * results passed to onRequestPermissionsResult use the same indexes.
     */
    private val required = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)

    private fun start(vararg granted: String) {
        // Permissions are granted before the activity is built, so its creation already sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
        activity = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // The stub fragment calls back at once, so map is set by the time start returns.
        fragment.getMapAsync { map = it }
    }

    private fun startGranted() = start(*required)

    private fun tap(lat: Double, lng: Double): String? {
        map.mapClickListener!!.onMapClick(LatLng(lat, lng))
        // single() fails unless exactly one marker is left, so this checks that each tap replaces
        // the previous marker.
        return map.markers.single().title
    }

    private fun openGridDialog(): AlertDialog {
        map.infoWindowClickListener!!.onInfoWindowClick(map.markers.single())
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun chooseGrid(choice: Int): Intent {
        val dialog = openGridDialog()
        dialog.listView.performItemClick(null, choice, choice.toLong())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the dialog posted to the main looper, so the picker has been started
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Reading the intent removes it from the shadow's queue, so a later call sees only newer
        // starts.
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    private fun save(resultCode: Int = Activity.RESULT_OK): String {
        val out = ByteArrayOutputStream()
        val uri = Uri.parse("content://documents/grid.kml")
        // The shadow resolver sends everything the activity writes to this URI into out; when
        // nothing is written the result is an empty string.
        shadowOf(activity.contentResolver).registerOutputStream(uri, out)
        activity.onActivityResult(CREATE_FILE, resultCode, Intent().setData(uri))
        return out.toString("UTF-8")
    }

    private fun Element.elements(tag: String) =
        getElementsByTagName(tag).let { list -> (0 until list.length).map { list.item(it) as Element } }

    /**
     * Gives the text of the first matching descendant at any depth, not only a direct child.
     */
    private fun Element.child(tag: String) = elements(tag).first().textContent

    /**
     * single() throws unless exactly one SimpleData carries this name, so a missing or duplicated
     * field fails the test.
     */
    private fun Element.simpleData(name: String) =
        elements("SimpleData").single { it.getAttribute("name") == name }.textContent

    private fun placemarks(kml: String) = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(kml.byteInputStream()).documentElement.elements("Placemark")

    /**
     * KML coordinates are space-separated longitude,latitude pairs; each pair is swapped into
     * LatLng order, and any third value such as altitude is dropped.
     */
    private fun ring(placemark: Element) = placemark.child("coordinates").trim().split(" ")
        .map { it.split(",").let { (lng, lat) -> LatLng(lat.toDouble(), lng.toDouble()) } }

    @Test
    fun startShowsHybridMapAndAboutItem() {
        startGranted()
        // A fresh stub map starts at type 1, so this shows the activity switched it to hybrid.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType)
        val about = shadowOf(activity).optionsMenu.findItem(R.id.action_about)
        assertTrue(about.isVisible)
        assertEquals(activity.getString(R.string.about), about.title)
    }

    @Test
    fun withoutLocationPermissionAsksAndFinishesUnlessAllGranted() {
        start()
        val request = shadowOf(activity).lastRequestedPermission
        // The results below pass the same code 10 back.
        assertEquals(10, request.requestCode)
        assertEquals(required.toList(), request.requestedPermissions.toList())
        assertTrue(map.markers.isEmpty())
        assertNull(map.mapClickListener)

        // Only one of the two is granted: the activity still finishes.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The shadow grant matches the results passed next: write denied, fine location granted.
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(10, required, intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED))
        assertEquals(activity.getString(R.string.permission_grant), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)

        // Both granted at the prompt: the map takes taps without a restart.
        app.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        start()
        app.grantPermissions(*required)
        activity.onRequestPermissionsResult(10, required, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertFalse(activity.isFinishing)
        assertEquals("54SVF5022B", tap(36.34462, 140.4473))
    }

    @Test
    fun mapReadyPlacesInitialMarkerAndCamera() {
        // Coarse location alone is enough for the map to be set up, while start() with nothing
        // granted leaves the map empty.
        start(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertTrue(map.isMyLocationEnabled)
        assertTrue(map.uiSettings.isZoomControlsEnabled)
        assertTrue(map.uiSettings.isMyLocationButtonEnabled)
        val marker = map.markers.single()
        assertEquals(LatLng(36.34462, 140.44730), marker.position)
        assertEquals(activity.getString(R.string.marker), marker.title)
        assertEquals(LatLng(36.34462, 140.44730), map.cameraPosition.target)
        assertEquals(6f, map.cameraPosition.zoom)
    }

    @Test
    fun tapShowsMgrsLabelAndStepsZoom() {
        startGranted()
        assertEquals("54SVF5022B", tap(36.34462, 140.4473))
        assertEquals(LatLng(36.34462, 140.4473), map.cameraPosition.target)
        // Each further tap at the same point raises zoom by 2 and stops at 14, giving 10, 12, 14,
        // 14.
        val zooms = (1..4).map { tap(36.34462, 140.4473); map.cameraPosition.zoom }
        assertEquals(listOf(10f, 12f, 14f, 14f), zooms)
        // A null target keeps the stub camera where it is, so this only lifts zoom to 16; the tap
        // after it leaves 16, so the zoom step never lowers zoom.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(null, 16f))
        tap(36.34462, 140.4473)
        assertEquals(16f, map.cameraPosition.zoom)
    }

    @Test
    fun mgrsLabelsFollowBandHemisphereAndQuadrant() {
        startGranted()
        // The southern, western and northern points check the zone and band letters. The last four
        // points around the tapped spot check the 500 m quadrant letter: A north-west, B
        // south-west, C north-east, D south-east.
        val references = mapOf(
            LatLng(-33.8688, 151.2093) to "56HLH3450A",
            LatLng(51.5, -0.12) to "30UXC9909D",
            LatLng(43.06, 141.35) to "54TWN2867C",
            LatLng(36.348536, 140.445558) to "A",
            LatLng(36.344029, 140.44559) to "B",
            LatLng(36.348562, 140.45113) to "C",
            LatLng(36.344054, 140.451161) to "D",
        )
        references.forEach { (point, label) ->
            assertEquals(label, tap(point.latitude, point.longitude)!!.takeLast(label.length))
        }
    }

    @Test
    fun infoWindowOpensGridDialogOnlyOnLabelledMarker() {
        startGranted()
        // Before any tap the marker carries the plain marker title, and clicking its info window
        // opens nothing.
        map.infoWindowClickListener!!.onInfoWindowClick(map.markers.single())
        assertNull(ShadowDialog.getLatestDialog())

        tap(36.34462, 140.4473)
        val dialog = openGridDialog()
        assertEquals("Select grid size and number", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        val items = (0 until dialog.listView.count).map { dialog.listView.getItemAtPosition(it).toString() }
        assertEquals(listOf("500m 1 x 1", "500m 3 x 3", "500m 5 x 5", "1km 3 x 3", "1km 5 x 5"), items)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Cancel draws no cells and starts no picker.
        assertTrue(map.polylines.isEmpty())
        assertNull(shadowOf(activity).nextStartedActivity)

        val picker = chooseGrid(1)
        assertEquals(14f, map.cameraPosition.zoom)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("application/vnd.google-earth.kml+xml", picker.type)
        assertEquals("54SVF5022Bx3.kml", picker.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals(Uri.EMPTY, picker.getParcelableExtra<Uri>(DocumentsContract.EXTRA_INITIAL_URI))
    }

    @Test
    fun eachGridChoiceWritesKmlAndDrawsItsCells() {
        startGranted()
        tap(36.34462, 140.4473)
        val choices = listOf(500 to 1, 500 to 3, 500 to 5, 1000 to 3, 1000 to 5)
        choices.forEachIndexed { choice, (size, n) ->
            val name = if (size == 500) "54SVF5022B" else "54SVF5022"
            val title = chooseGrid(choice).getStringExtra(Intent.EXTRA_TITLE)
            assertEquals(name + "x" + n + ".kml", title)
            val kml = save()
            // A Folder wraps the placemarks only when there is more than one cell.
            assertEquals(if (n > 1) 1 else 0, Regex("<Folder>").findAll(kml).count())
            assertTrue(kml.contains("<Schema name=\"$title\" id=\"$title\">"))
            val cells = placemarks(kml)
            assertEquals((1..n * n).map { it.toString() }, cells.map { it.simpleData("id") })
            assertTrue(cells.all { it.child("name").length == name.length })
            // Index n*n/2 is the middle cell: 0, 4 and 12 for n of 1, 3 and 5. That cell must hold
            // the tapped point, at easting 450404 and northing 4022315.
            val middle = cells[n * n / 2]
            assertEquals(name, middle.child("name"))
            assertTrue(middle.simpleData("left").toInt() <= 450404 && 450404 < middle.simpleData("right").toInt())
            assertTrue(middle.simpleData("bottom").toInt() <= 4022315 && 4022315 < middle.simpleData("top").toInt())
            // Polylines build up across choices, so this grid's cells are the last n*n, in
            // placemark order.
            val lines = map.polylines.takeLast(n * n)
            assertEquals(cells.map { ring(it) }, lines.map { it.points })
            // Each cell is a closed ring: four corners, then the first one repeated.
            assertTrue(lines.all { it.color == Color.RED && it.points.size == 5 && it.points.first() == it.points.last() })
        }
        // Nothing clears earlier grids, so 69 lines remain after all five choices.
        assertEquals(1 + 9 + 25 + 9 + 25, map.polylines.size)

        // A one-digit zone, then a locale with its own digits, keep the same names and numbers.
        assertEquals("4QFJ1955A", tap(21.3, -157.85))
        assertEquals("4QFJ1955x3.kml", chooseGrid(3).getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("4QFJ1955", placemarks(save())[4].child("name"))
        // Under this default locale the coordinates stay ASCII and are zero-padded to seven
        // digits.
        Locale.setDefault(Locale("fa"))
        assertEquals("54SVF5022B", tap(36.34462, 140.4473))
        chooseGrid(0)
        assertEquals("0450000", placemarks(save()).single().simpleData("left"))
    }

    @Test
    fun oneCellGridMatchesReferenceCorners() {
        startGranted()
        tap(36.34462, 140.4473)
        chooseGrid(0)
        val cell = placemarks(save()).single()
        assertEquals("54SVF5022B", cell.child("name"))
        // The bounds are whole metres: this 500 m cell runs from easting 450000 to 450500 and from
        // northing 4022000 to 4022500.
        assertEquals(listOf("0450000", "4022500", "0450500", "4022000"),
            listOf("left", "top", "right", "bottom").map { cell.simpleData(it) })
        // The corners run north-west, north-east, south-east, south-west and back. The top edge's
        // two latitudes differ slightly because grid lines are not parallel to meridians.
        val corners = listOf(
            LatLng(36.3462694, 140.4427876), LatLng(36.3462952, 140.4483595),
            LatLng(36.3417877, 140.4483913), LatLng(36.3417619, 140.4428198), LatLng(36.3462694, 140.4427876)
        )
        ring(cell).zip(corners).forEach { (got, want) ->
            assertEquals(want.latitude, got.latitude, 1e-6)
            assertEquals(want.longitude, got.longitude, 1e-6)
        }
    }

    @Test
    fun saveWritesOneKmlDocumentOnlyWhenPickerReturnsOne() {
        startGranted()
        tap(36.34462, 140.4473)
        chooseGrid(3)
        assertEquals("", save(Activity.RESULT_CANCELED))
        chooseGrid(0)
        val kml = save()
        assertTrue(kml.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"))
        // A single declaration shows that the earlier cancelled choice added no second document to
        // this file.
        assertEquals(1, Regex("<\\?xml").findAll(kml).count())
        assertEquals(1, placemarks(kml).size)
    }

    @Test
    fun aboutShowsExplanation() {
        startGranted()
        shadowOf(activity).clickMenuItem(R.id.action_about)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(activity.getString(R.string.this_app), dialog.title)
        assertEquals(activity.getString(R.string.explanation), dialog.message)
    }
}
