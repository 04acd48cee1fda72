/*
 * Tests ProfileActivity against the stub. The screen first fills from the logged-in session and
 * then from get_courier_profile.php. Its photo rows, bank and password dialogs, permission rows
 * and logout are driven through Robolectric shadows. Most tests open the screen through profile(),
 * and camera or gallery answers are fed back with receiveResult on the request the screen started.
 */
package com.example.courierapp

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

class ProfileActivityTest : AppTest() {

    /**
     * Waits only until the profile request has been made, not until its reply is shown.
     */
    private fun profile(): ProfileActivity {
        logIn()
        return open(ProfileActivity::class.java).also { waitFor("the profile refresh") { called("get_courier_profile.php") } }
    }

    /**
     * Each info row is a layout whose value sits in its tvInfoValue child.
     */
    private fun info(activity: Activity, row: Int) = text(activity.findViewById(row), R.id.tvInfoValue)
    private fun status(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * nanoTime in the name gives each call its own file. By default the file holds 1024 bytes of
     * 3.
     */
    private fun picture(bytes: ByteArray = ByteArray(1024) { 3 }) = File(app.cacheDir, "foto_${System.nanoTime()}.jpg").apply { writeBytes(bytes) }

    @Test
    fun showsTheSessionThenTheServersProfile() {
        logIn()
        // The row changes after logIn, so the session still holds the old email, and the wait
        // shows the server's copy replacing it. Setting foto_sim here is why SIM reads Sudah
        // Upload while selfie and STNK stay Belum Upload.
        synchronized(stub) { stub.courier(1)!!.apply { put("email", "andi.baru@example.com"); put("foto_sim", "sim_1.jpg") } }
        val activity = open(ProfileActivity::class.java)
        waitFor("the server's profile") { info(activity, R.id.infoEmail) == "andi.baru@example.com" }
        assertEquals("andi pratama", status(activity, R.id.tvProfileName))
        assertEquals("Status: active", status(activity, R.id.tvProfileStatus))
        assertEquals("3171011204950001", info(activity, R.id.infoNik))
        assertEquals("081234567890", info(activity, R.id.infoPhone))
        assertEquals("Pria", info(activity, R.id.infoGender))
        assertEquals("1995-04-12", info(activity, R.id.infoBirthDate))
        assertEquals("Jl. Melati No. 5, Jakarta", info(activity, R.id.infoAlamat))
        assertEquals("Motor", info(activity, R.id.infoKendaraan))
        assertEquals("B 1234 XYZ", info(activity, R.id.infoPlat))
        assertEquals("950412123456", info(activity, R.id.infoSim))
        assertEquals("2028-04-12", info(activity, R.id.infoSimExpired))
        assertEquals("Sudah Upload", status(activity, R.id.tvStatusKtp))
        assertEquals("Sudah Upload", status(activity, R.id.tvStatusSim))
        assertEquals("Belum Upload", status(activity, R.id.tvStatusSelfie))
        assertEquals("Belum Upload", status(activity, R.id.tvStatusStnk))
    }

    @Test
    fun photosFromGalleryOrCameraAreUploaded() {
        val activity = profile()
        activity.findViewById<View>(R.id.fabEditProfilePhoto).performClick()
        chooseItem(1)
        val gallery = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture())))
        waitFor("the upload") { toast() == "Berhasil diunggah!" }
        // The stub stores the upload under a generated name and keeps that name in foto_profil.
        val photo = stub.courier(1)!!["foto_profil"] as String
        assertTrue(stub.uploads.containsKey("foto_profil_kurir/$photo"))
        // Profile and Home both load the photo from the same place on the upload host.
        waitFor("the photo") { called("upload/foto_profil_kurir/$photo") }
        // Clearing calls makes the next wait prove that Home asked for the photo itself.
        synchronized(stub) { stub.calls.clear() }
        open(MainActivity::class.java)
        waitFor("the photo on Home") { called("upload/foto_profil_kurir/$photo") }

        // With camera permission granted, choosing item 0 starts CameraCaptureActivity, which is
        // told the document through the type extra.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.findViewById<View>(R.id.layoutUploadSim).performClick()
        chooseItem(0)
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CameraCaptureActivity::class.java.name, camera.intent.component?.className)
        assertEquals("foto_sim", camera.intent.getStringExtra("type"))
        // CameraCaptureActivity answers with the picture's Uri as an image_uri string extra, not
        // as data.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("image_uri", Uri.fromFile(picture()).toString()))
        waitFor("the document row") { status(activity, R.id.tvStatusSim) == "Sudah Upload" }
        assertTrue(stub.courier(1)!!["foto_sim"] != null)

        // With invalid image data refused, three bytes can't decode, so the screen reports the
        // failure and nothing reaches foto_stnk.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        activity.findViewById<View>(R.id.layoutUploadStnk).performClick()
        chooseItem(1)
        val broken = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(broken.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture(byteArrayOf(1, 2, 3)))))
        waitFor("the failure") { toast() == "Gagal memproses gambar" }
        assertNull(stub.courier(1)!!["foto_stnk"])
    }

    @Test
    fun documentTypeIsKeptWhenTheScreenIsRecreatedDuringTheCamera() {
        logIn()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // buildActivity keeps the controller, which can recreate the screen between the camera
        // request and its result.
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        waitFor("the profile refresh") { called("get_courier_profile.php") }
        profile.get().findViewById<View>(R.id.layoutUploadStnk).performClick()
        chooseItem(0)
        val camera = shadowOf(profile.get()).nextStartedActivityForResult
        // Calls are cleared so the next wait sees the recreated instance's own refresh, not the
        // first one's.
        synchronized(stub) { stub.calls.clear() }
        profile.recreate()
        waitFor("the recreated screen's refresh") { called("get_courier_profile.php") }
        // The result reaches the new instance. The STNK row turning Sudah Upload shows that the
        // chosen document type survived recreation.
        shadowOf(profile.get()).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("image_uri", Uri.fromFile(picture()).toString()))
        waitFor("the document row") { status(profile.get(), R.id.tvStatusStnk) == "Sudah Upload" }
    }

    @Test
    fun bankInfoIsEditedFromTheSession() {
        // These values are set before the login inside profile(), so the session carries this bank
        // data and the dialog fills from it.
        stub.courier(1)!!.apply { put("bank_name", "BRI"); put("account_number", "111"); put("account_name", "Andi") }
        val activity = profile()
        activity.findViewById<View>(R.id.btnEditBank).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        waitFor("the session's bank") { dialog.findViewById<EditText>(R.id.edtBankName).text.toString() == "BRI" }
        // A name of only a space counts as empty, so nothing is sent.
        dialog.findViewById<EditText>(R.id.edtAccountName).setText(" ")
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Semua kolom wajib diisi", toast())
        assertFalse(called("update_bank_info_courier.php"))

        // The reopened dialog is filled from the session again, not from the edit that was just
        // refused.
        activity.findViewById<View>(R.id.btnEditBank).performClick()
        val again = ShadowDialog.getLatestDialog()
        waitFor("the session's bank") { again.findViewById<EditText>(R.id.edtBankName).text.toString() == "BRI" }
        again.findViewById<EditText>(R.id.edtBankName).setText("BCA")
        again.findViewById<EditText>(R.id.edtAccountNumber).setText("9876543210")
        again.findViewById<EditText>(R.id.edtAccountName).setText("Andi Pratama")
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor("the saved bank") { info(activity, R.id.infoBankName) == "BCA" && info(activity, R.id.infoBankNumber) == "9876543210" }
        assertEquals("Andi Pratama", stub.courier(1)!!["account_name"])
    }

    @Test
    fun passwordChangeChecksItsFieldsAndTheOldPassword() {
        val activity = profile()
        activity.findViewById<View>(R.id.btnChangePassword).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Clicks the dialog's own positive button, so every submit goes to the same dialog, which
        // stays open on each refusal.
        fun submit(old: String, new: String, confirm: String) {
            dialog.findViewById<EditText>(R.id.edtOldPassword).setText(old)
            dialog.findViewById<EditText>(R.id.edtNewPassword).setText(new)
            dialog.findViewById<EditText>(R.id.edtConfirmPassword).setText(confirm)
            (dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Empty, too short and mismatched fields are refused on the screen without calling the
        // endpoint.
        submit(PASSWORD, "", "")
        assertEquals("Semua kolom wajib diisi", toast())
        submit(PASSWORD, "abc", "abc")
        assertEquals("Kata sandi baru minimal 6 karakter", toast())
        submit(PASSWORD, "sandibaru", "sandilain")
        assertEquals("Konfirmasi kata sandi tidak cocok", toast())
        assertFalse(called("update_password_courier.php"))

        // A wrong old password is refused by the stub. The refusal shows as a new alert while the
        // password dialog stays open.
        submit("salah123", "sandibaru", "sandibaru")
        waitFor("the refusal") { ShadowDialog.getLatestDialog() !== dialog }
        assertEquals("Kata sandi lama salah", shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).message)
        assertTrue(dialog.isShowing)

        submit(PASSWORD, "sandibaru", "sandibaru")
        waitFor("the change") { !dialog.isShowing }
        assertEquals("Sukses: Kata sandi berhasil diubah", toast())
        // Logging in with the new password shows that the stub stored it.
        logIn(PHONE, "sandibaru")
    }

    @Test
    fun permissionRowsShowWhatIsGranted() {
        val activity = profile()
        // Every row reads Atur while nothing is granted.
        for (id in listOf(R.id.tvStatusPermissionLocation, R.id.tvStatusPermissionCamera, R.id.tvStatusPermissionOverlay)) assertEquals("Atur", status(activity, id))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        ShadowSettings.setCanDrawOverlays(true)
        // The grants are checked on a newly opened screen.
        val again = open(ProfileActivity::class.java)
        for (id in listOf(R.id.tvStatusPermissionLocation, R.id.tvStatusPermissionCamera, R.id.tvStatusPermissionOverlay)) assertEquals("Aktif", status(again, id))
    }

    @Test
    fun logOutClearsTheSessionForGood() {
        val activity = profile()
        activity.findViewById<View>(R.id.btnLogout).performClick()

        // Logout starts the login screen with FLAG_ACTIVITY_CLEAR_TASK and finishes this one. The
        // session getters suspend, hence runBlocking.
        val login = started(activity, "the login screen")
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(activity.isFinishing)
        runBlocking {
            assertFalse(session.getIsLoggedIn())
            assertNull(session.getCourierId())
        }
    }
}
