/*
 * Drives the Me tab and the profile screens in Robolectric against the server held by AppTestBase,
 * and checks both what the screens show and what the server stores. Each test creates or logs in a
 * user, opens a screen, types and clicks, then waits on text, toasts or stored fields so that
 * assertions run only after the replies. changeAvatar follows the photo sheet, then the picker or
 * camera result, then the crop result, because the crop request is started only once the first
 * result is delivered. The last test takes the camera path again with the screen recreated in
 * between.
 */
package com.briledor.bt.daisy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.PopupWindow;

import com.briledor.bt.daisy.actdiscover.bossActivity;
import com.briledor.bt.daisy.actme.addressModifyActivity;
import com.briledor.bt.daisy.actme.editInfoActivity;
import com.briledor.bt.daisy.actme.settingActivity;
import com.briledor.bt.daisy.actme.singlineActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

/** The Me tab and the profile screen with its edits. */
public class ProfileTest extends AppTestBase {

    @Test
    public void meTabMenuForLoggedOutAndForABangzhu() throws Exception {
        // While logged out, every row in the loop must lead to the login screen; me_lay5 is left
        // out because it opens settings directly.
        MainActivity main = openMeTab();
        for (int row : new int[] {R.id.me_lay1, R.id.me_lay2, R.id.me_lay3, R.id.me_lay4, R.id.me_lay6,
                R.id.main_me_touxiang_lay}) {
            click(main, row);
            next(loginActivity.class);
        }
        click(main, R.id.me_lay5);
        next(settingActivity.class);

        // Going by the extras checked below, this account is bangzhu 1 of type small; the name
        // check waits until the profile reply has filled the view.
        login("13800000002", MD5_123456);
        MainActivity bz = openMeTab();
        waitFor(() -> "王芳".equals(text(bz, R.id.me_name)));
        // labels[k] pairs with ids[k], so both arrays must keep the same length and order.
        String[] labels = {"我的主页", "发起组局", "我的组局", "我的收藏", "我的消息", "设置"};
        int[] ids = {R.id.me_lay_1_text, R.id.me_lay_2_text, R.id.me_lay_3_text, R.id.me_lay_4_text,
                R.id.me_lay_5_text, R.id.me_lay_6_text};
        for (int k = 0; k < ids.length; k++) {
            assertEquals(labels[k], text(bz, ids[k]));
        }
        // Logged in, the first row opens the user's own bangzhu page instead of login, with its
        // id, its type and an isfavor of "0" as string extras.
        click(bz, R.id.me_lay1);
        Intent boss = next(bossActivity.class);
        assertEquals("1", boss.getStringExtra("bangzhu_id"));
        assertEquals("small", boss.getStringExtra("bangzhu_type"));
        assertEquals("0", boss.getStringExtra("isfavor"));
        // me_lay6 led to login while logged out; now it opens settings.
        click(bz, R.id.me_lay6);
        next(settingActivity.class);
    }

    @Test
    public void profileShowsTheUserAndEachEditShowsOnReopening() throws Exception {
        // newLoggedInUser returns the new user's row; its phone is used to wait for the profile
        // reply, and the assertions expect the address and email the helper set up.
        String phone = newLoggedInUser("资料").get("user_phone");
        editInfoActivity e = open(editInfoActivity.class);
        waitFor(() -> phone.equals(text(e, R.id.edit_info_phone)));
        assertEquals("资料", text(e, R.id.edit_info_name));
        assertEquals("浙江杭州", text(e, R.id.edit_info_address));
        assertEquals(phone + "@example.com", text(e, R.id.edit_info_email));

        // The sex choice saves at once and reports by toast, with no editor screen.
        click(e, R.id.edit_info_sex_girl_lay);
        waitForToast("修改成功");
        // Each pair is a profile row to tap and the value to type into the single-line editor it
        // starts; the cast relies on the ids being boxed as Integer.
        Object[][] edits = {{R.id.edit_info_name_lay, "新昵称"}, {R.id.edit_info_hangye_lay, "教育"},
                {R.id.edit_info_position_lay, "校长"}, {R.id.edit_info_email_lay, "new@example.com"}};
        for (Object[] edit : edits) {
            click(e, (Integer) edit[0]);
            // The profile screen only starts the editor, so the test builds singlineActivity from
            // that intent, and the editor gets the extras the row set.
            singlineActivity s = open(singlineActivity.class, next(singlineActivity.class));
            type(s, R.id.singline_edit, (String) edit[1]);
            click(s, R.id.singline_complete);
            // Waiting until the editor finishes lets its save complete before the next row is
            // tapped.
            waitFor(s::isFinishing);
        }
        click(e, R.id.edit_info_adress_lay);
        addressModifyActivity a = open(addressModifyActivity.class, next(addressModifyActivity.class));
        type(a, R.id.singline_edit_p, "四川");
        type(a, R.id.singline_edit_c, "成都");
        click(a, R.id.addressmodify_complete);
        waitFor(a::isFinishing);

        // A fresh profile screen reloads from the server, so these checks prove each edit was
        // stored and not just shown; the address comes back as province followed by city.
        editInfoActivity again = open(editInfoActivity.class);
        waitFor(() -> "新昵称".equals(text(again, R.id.edit_info_name)));
        assertEquals("教育", text(again, R.id.edit_info_hangye));
        assertEquals("校长", text(again, R.id.edit_info_position));
        assertEquals("new@example.com", text(again, R.id.edit_info_email));
        assertEquals("四川成都", text(again, R.id.edit_info_address));
        assertEquals(R.drawable.click_circle_gray, drawableRes(again.getWindow().getDecorView(),
                R.id.edit_info_sex_girl_img));
    }

    @Test
    public void emptyProvinceCityOrFieldIsRefused() throws Exception {
        String phone = newLoggedInUser("空").get("user_phone");
        // Opened directly with only the city filled, the address editor must refuse with the
        // province toast.
        addressModifyActivity a = open(addressModifyActivity.class);
        type(a, R.id.singline_edit_c, "成都");
        click(a, R.id.addressmodify_complete);
        waitForToast("省份不能为空");
        // Filling the province and clearing the city shows the order of the checks: province
        // first, then city.
        type(a, R.id.singline_edit_p, "四川");
        type(a, R.id.singline_edit_c, "");
        click(a, R.id.addressmodify_complete);
        waitForToast("城市不能为空");
        // The editor is started with from=name, as the name row would start it, and saved with
        // nothing typed.
        singlineActivity s = open(singlineActivity.class, new Intent(app, singlineActivity.class)
                .putExtra("from", "name"));
        click(s, R.id.singline_complete);
        waitForToast("填写内容不能为空");
        // The stored province and nickname still hold the values the user was created with, so
        // none of the refused saves reached the server.
        assertEquals("浙江", userField(phone, "user_province"));
        assertEquals("空", userField(phone, "user_nickname"));
    }

    /** Takes the photo sheet's option, returns what it picked, and then the crop screen's bitmap. */
    private void changeAvatar(editInfoActivity e, int option, Intent picked) {
        // The sheet is a PopupWindow kept in the private pop_photo field; it is read by reflection
        // because its content is not in the activity's own window.
        click(e, R.id.edit_info_touxiang_lay);
        PopupWindow sheet = ReflectionHelpers.getField(e, "pop_photo");
        click(sheet.getContentView(), option);
        // This first for-result request is the gallery or camera one, and it must get its result
        // before the crop request is started.
        IntentForResult photo = shadowOf(e).getNextStartedActivityForResult();
        shadowOf(e).receiveResult(photo.intent, Activity.RESULT_OK, picked);
        IntentForResult crop = shadowOf(e).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // A gallery result carries the picked Uri; a camera result has no data (picked is null),
        // so the crop must read the output Uri that the camera request was given.
        Uri source = picked != null ? picked.getData()
                : (Uri) photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(source, crop.intent.getData());
        // The crop screen returns a bitmap in the data extra; a 200 by 200 red image is enough for
        // the upload that follows.
        Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.RED);
        shadowOf(e).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
    }

    @Test
    public void avatarFromGalleryOrCameraIsUploadedThroughTheCrop() throws Exception {
        String phone = newLoggedInUser("头像").get("user_phone");
        editInfoActivity e = open(editInfoActivity.class);
        waitFor(() -> phone.equals(text(e, R.id.edit_info_phone)));

        // Gallery path: a media content Uri is returned, and the path stored for the user must
        // then begin with upload/.
        changeAvatar(e, R.id.pop_revirse_touxiang_selectphoto_text,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        waitForToast("上传成功");
        String fromGallery = userField(phone, "user_image");
        assertTrue(fromGallery.startsWith("upload/"));

        // Camera path with no data; success is checked by the stored image changing away from the
        // gallery one.
        changeAvatar(e, R.id.pop_revirse_touxiang_takephoto_text, null);
        waitFor(() -> !fromGallery.equals(userField(phone, "user_image")));
        String fromCamera = userField(phone, "user_image");
        assertTrue(fromCamera.startsWith("upload/"));
    }

    @Test
    public void cameraPhotoIsCroppedAfterTheScreenIsRecreated() throws Exception {
        newLoggedInUser("重建");
        // Built with a controller rather than open so the screen can be recreated while the camera
        // is out.
        ActivityController<editInfoActivity> c = Robolectric.buildActivity(editInfoActivity.class).setup();
        click(c.get(), R.id.edit_info_touxiang_lay);
        PopupWindow sheet = ReflectionHelpers.getField(c.get(), "pop_photo");
        click(sheet.getContentView(), R.id.pop_revirse_touxiang_takephoto_text);
        IntentForResult photo = shadowOf(c.get()).getNextStartedActivityForResult();
        // the system recreates the screen while the camera is open
        c.recreate();
        // The recreated instance gets the camera result with no data, so the crop can point at the
        // camera output Uri only if that Uri outlived the recreation.
        shadowOf(c.get()).receiveResult(photo.intent, Activity.RESULT_OK, null);
        IntentForResult crop = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.intent.getData());
    }
}
