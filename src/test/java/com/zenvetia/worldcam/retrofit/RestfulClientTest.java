/*
 * Calls RestfulClient services end to end against the server held by the TestServer rule, and
 * checks both the parsed responses and the server's recorded state through mRule.server.
 * signUpAndIn creates an account and returns a password-grant JWT. upload posts a temporary file
 * as multipart and returns its file id or an HTTP code. Tests chain these, so the bearer token
 * from signUpAndIn authorizes later calls and the ids from upload feed pano creation and update.
 * Error codes come back as strings, and "0" is the success value these assertions expect.
 */
package com.zenvetia.worldcam.retrofit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenvetia.worldcam.TestServer;
import com.zenvetia.worldcam.manager.RestManager;
import com.zenvetia.worldcam.retrofit.model.JwtModel;
import com.zenvetia.worldcam.retrofit.model.NewProjectModel;
import com.zenvetia.worldcam.retrofit.model.PanoModel;
import com.zenvetia.worldcam.retrofit.model.SetUserDataModel;
import com.zenvetia.worldcam.retrofit.model.ShareModel;
import com.zenvetia.worldcam.retrofit.model.UpdatePanoModel;
import com.zenvetia.worldcam.retrofit.model.UpdateProjectModel;
import com.zenvetia.worldcam.retrofit.model.UserModel;
import com.zenvetia.worldcam.retrofit.result.AddImageResult;
import com.zenvetia.worldcam.retrofit.result.JwtResult;
import com.zenvetia.worldcam.retrofit.result.ProjectResult;
import com.zenvetia.worldcam.retrofit.result.UserDataResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Response;

/** Every call RestfulClient declares, against the service stand-in, as the screens make them. */
@RunWith(RobolectricTestRunner.class)
public class RestfulClientTest {
    private static final String LANG = "en";
    @Rule
    public TestServer mRule = new TestServer();

    /**
     * The password goes through RestManager.encodePassword for both sign-up and sign-in; its
     * non-ASCII characters test that the encoding survives the trip to the server.
     */
    private JwtResult signUpAndIn(String account) throws IOException {
        String password = RestManager.encodePassword("pässwörd 1");
        assertEquals("0", RestfulClient.GetUser().User(LANG, new UserModel(account, password, "Nick")).execute().body().getError_code());
        // The sign-in body is returned unchecked so that callers assert on it.
        return RestfulClient.GetJwt().Jwt(LANG, new JwtModel("password", null, account, password, null, true)).execute().body();
    }

    private String upload(String token, byte[] bytes) throws IOException {
        // The bytes are written to a temp file because this RequestBody.create overload takes a
        // File; the file name is sent both as the part filename and as a separate text body.
        File file = File.createTempFile("pano", ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        MultipartBody.Part part = MultipartBody.Part.createFormData("image", file.getName(),
                RequestBody.create(MediaType.parse("image/jpeg"), file));
        Response<AddImageResult> response = RestfulClient.GetImage().image(LANG, token, part,
                RequestBody.create(MediaType.parse("text/plain"), file.getName())).execute();
        // Failures come back as text such as HTTP 406, so a test can compare them as strings
        // without unwrapping a body.
        return response.isSuccessful() ? response.body().getData().getFileId() : "HTTP " + response.code();
    }

    @Test
    public void accountsTokensAndMails() throws IOException {
        JwtResult jwt = signUpAndIn("ann@example.com");
        assertEquals("0", jwt.getError_code());
        assertEquals("1", jwt.getData().getUserProfile().getAcctStatus());
        assertEquals("Nick", jwt.getData().getUserProfile().getNickname());
        assertEquals(mRule.server.account("ann@example.com").id, jwt.getData().getUserId());
        assertTrue(jwt.getData().getExpires_in() > 0);
        // The account record holds the plain password, so the server decodes what encodePassword
        // produced.
        assertEquals("pässwörd 1", mRule.server.account("ann@example.com").password);
        // Signing up the same address again must fail whatever password is sent.
        assertNotEquals("0", RestfulClient.GetUser().User(LANG, new UserModel("ann@example.com", "eA==", "Twin")).execute().body().getError_code());
        JwtResult wrong = RestfulClient.GetJwt().Jwt(LANG, new JwtModel("password", null, "ann@example.com",
                RestManager.encodePassword("wrong"), null, true)).execute().body();
        assertEquals("Invalid account or password", wrong.getMessage());

        // The refresh request sends the first sign-in's access token as its token field.
        JwtResult refreshed = RestfulClient.GetJwt().Jwt(LANG, new JwtModel("refresh_token",
                jwt.getData().getAccess_token(), null, null, null, true)).execute().body();
        assertEquals("0", refreshed.getError_code());
        assertNotEquals(jwt.getData().getAccess_token(), refreshed.getData().getAccess_token());
        // After the refresh, the old access token and a missing Authorization header are both
        // rejected with 401, while the new token lists three products.
        assertEquals(401, RestfulClient.GetProduct().Product(LANG, "Bearer " + jwt.getData().getAccess_token()).execute().code());
        assertEquals(401, RestfulClient.GetProduct().Product(LANG, null).execute().code());
        assertEquals(3, RestfulClient.GetProduct().Product(LANG, "Bearer " + refreshed.getData().getAccess_token())
                .execute().body().getData().size());

        // Both mails to the known account succeed and are recorded, and the unknown address fails
        // and adds none, so exactly two mails exist with forget_password first.
        assertEquals("0", RestfulClient.GetAccount().ForgetPassword(LANG, "ann@example.com").execute().body().getError_code());
        assertEquals("0", RestfulClient.GetAccount().ResendConfirmEmail(LANG, "ann@example.com").execute().body().getError_code());
        assertNotEquals("0", RestfulClient.GetAccount().ForgetPassword(LANG, "nobody@example.com").execute().body().getError_code());
        assertEquals(2, mRule.server.mails().size());
        assertEquals("forget_password ann@example.com", mRule.server.mails().get(0));
    }

    @Test
    public void userData() throws IOException {
        JwtResult jwt = signUpAndIn("bob@example.com");
        String id = jwt.getData().getUserId(), token = "Bearer " + jwt.getData().getAccess_token();
        // This 4-byte upload is why the used size fetched below is 4.
        upload(token, new byte[]{1, 2, 3, 4});
        // A SetUserDataModel with a null first field changes only the nickname.
        assertEquals("0", RestfulClient.GetUser().SetUserData(LANG, id, token, new SetUserDataModel(null, "Bobby")).execute().body().getError_code());
        assertEquals("Bobby", mRule.server.account("bob@example.com").nickname);
        // An unknown activation code is rejected with its own message.
        assertEquals("Invalid activation code", RestfulClient.GetUser().SetUserData(LANG, id, token,
                new SetUserDataModel("ABCD1234EFGH5678", null)).execute().body().getMessage());

        UserDataResult.DataBean data = RestfulClient.GetUser().GetUserData(LANG, id, token).execute().body().getData();
        assertEquals("1", data.getAcctStatus());
        assertEquals("Bobby", data.getNickname());
        assertEquals("0", data.getRoleType());
        assertEquals(4, data.getUsedSize());
        // 2147483648 bytes is 2 GiB, the package size a fresh account reports.
        assertEquals(2147483648L, data.getPackageSize());
        // The expiry time carries no zone suffix: a date, then T, then hh:mm:ss.
        assertTrue(data.getExpiredTime().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
        assertFalse(data.isIsPeriodActive());

        // Setting expiry to 0 makes status become 3 and makes project creation fail with Account
        // expired.
        mRule.server.account("bob@example.com").expiry = 0;
        assertEquals("3", RestfulClient.GetUser().GetUserData(LANG, id, token).execute().body().getData().getAcctStatus());
        assertEquals("Account expired", RestfulClient.GetProject().NewProject(LANG, token,
                new NewProjectModel("Late", null, false, null, null, null, null)).execute().body().getMessage());
    }

    @Test
    public void projectsImagesPanosAndShare() throws IOException {
        String token = "Bearer " + signUpAndIn("cat@example.com").getData().getAccess_token();
        String[] ids = new String[7];
        // Six projects named Tour 0 to Tour 5 plus one named Beach are created, and their ids are
        // kept for later calls.
        for (int i = 0; i < 7; i++)
            ids[i] = RestfulClient.GetProject().NewProject(LANG, token, new NewProjectModel(i == 6 ? "Beach" : "Tour " + i,
                    "d", true, null, null, null, null)).execute().body().getData().getId();
        // The search tOUR matches the six Tour projects regardless of case; with page size 5, page
        // 1 holds only the sixth match, so pages count from 0 and Tour 0 comes last under these
        // arguments.
        ProjectResult.DataBean page = RestfulClient.GetProject().Project(LANG, token, "tOUR", "1", "5", "1", "False").execute().body().getData();
        assertEquals(6, page.getTotalRecords());
        assertEquals(1, page.getRecords().size());
        assertEquals("Tour 0", page.getRecords().get(0).getName());
        // A null search with page 0 and size 10 returns all seven projects on one page.
        assertEquals(7, RestfulClient.GetProject().Project(LANG, token, null, "0", "10", "1", "False").execute().body().getData().getRecords().size());

        assertEquals("0", RestfulClient.GetProject().UpdateProject(LANG, ids[0], token, new UpdateProjectModel("Harbour", "new")).execute().body().getError_code());
        assertEquals("0", RestfulClient.GetProject().DeleteProject(LANG, ids[1], token).execute().body().getError_code());
        // The deleted project answers 404 and is gone from the server's list, which leaves six.
        assertEquals(404, RestfulClient.GetProject().GetProject(LANG, ids[1], token).execute().code());
        assertEquals(6, mRule.server.projects("cat@example.com").size());

        byte[] image = {(byte) 0xff, (byte) 0xd8, '\r', '\n', '-', '-', 7, (byte) 0xff, (byte) 0xd9};
        // Three uploads happen in all: this 9-byte image, a 2-byte preview, and below a 1-byte
        // replacement preview.
        String imageId = upload(token, image), previewId = upload(token, new byte[]{9, 8});
        // The stored upload must match byte for byte, including the carriage return, line feed and
        // dash bytes inside the payload.
        assertArrayEquals(image, mRule.server.uploadedBytes(imageId));
        String panoId = RestfulClient.GetProject().Pano(LANG, ids[0], token, new PanoModel("Hall", imageId, previewId)).execute().body().getData().getId();
        String secondId = upload(token, new byte[]{5});
        // UpdatePano swaps the preview from previewId to secondId and keeps the same image.
        assertEquals("0", RestfulClient.GetProject().UpdatePano(LANG, ids[0], panoId, token, new UpdatePanoModel(imageId, secondId)).execute().body().getError_code());
        ProjectResult.DataBean.RecordsBean project = RestfulClient.GetProject().GetProject(LANG, ids[0], token).execute().body().getData();
        assertEquals("Harbour", project.getName());
        assertEquals("1", project.getStatus());
        // A project size of 10 equals the 9-byte image plus the 1-byte new preview, so the
        // replaced 2-byte preview is not counted.
        assertEquals("10", project.getProjectSize());
        // The default pano's preview path names the replacement upload.
        assertEquals("/images/" + secondId, project.getDefaultPano().getPreviewImage().getPath());
        // A project with no pano has a null default pano.
        assertNull(RestfulClient.GetProject().GetProject(LANG, ids[2], token).execute().body().getData().getDefaultPano());

        // The share call returns a key that the server maps back to the shared project's id.
        String share = RestfulClient.GetShare().GetShare(LANG, token, new ShareModel(ids[0], true, null)).execute().body().getData();
        assertEquals(ids[0], mRule.server.sharedProject(share));

        // Cat's uploads already total 9 + 2 + 1 = 12 bytes, so a package size of 12 leaves no room
        // and one more byte is refused with 406.
        mRule.server.account("cat@example.com").packageSize = 12;
        assertEquals("HTTP 406", upload(token, new byte[]{1}));
    }

    @Test
    public void passwordEncoding() {
        // Encoding round-trips non-ASCII text, and empty and null input both give an empty string
        // in either direction.
        assertEquals("pässwörd ✓", RestManager.decodePassword(RestManager.encodePassword("pässwörd ✓")));
        assertEquals("", RestManager.encodePassword(""));
        assertEquals("", RestManager.encodePassword(null));
        assertEquals("", RestManager.decodePassword(""));
        assertEquals("", RestManager.decodePassword(null));
    }
}
