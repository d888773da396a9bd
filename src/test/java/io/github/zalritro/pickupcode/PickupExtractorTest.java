package io.github.zalritro.pickupcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PickupExtractorTest {

    /**
     * A null place skips the place check. Codes are compared as an ordered list.
     */
    private static void check(String text, String place, String... codes) {
        assertEquals(text, Arrays.asList(codes), PickupExtractor.extract(text));
        if (place != null) assertEquals(text, place, PickupExtractor.extractPlace(text));
    }

    @Test
    public void pickupMessagesGiveCodesAndPlace() {
        // 凭取件码 锚点 + 地点
        check("【菜鸟驿站】您的包裹已到站，凭取件码12-3-4567到江南绿城西门驿站取件。",
                "江南绿城西门驿站", "12-3-4567");
        // 纯数字码；一条消息列出多个码
        check("【丰巢】您的快递已存入望江路丰巢快递柜，取件码58290411，请及时取件。",
                null, "58290411");
        // Codes separated by 、 come back in message order.
        check("【兔喜生活】取件码A-12-345、B-3-6789，请到锦绣路18号兔喜超市取件。",
                null, "A-12-345", "B-3-6789");
        // 「凭」锚点；「满10元」不是码
        check("您的包裹已到小区驿站，凭3-2-1101取件，满10元可用。", "小区驿站", "3-2-1101");
        // 字母数字交错码，取件码后带空格
        check("【妈妈驿站】取件码 8A3B9，请凭码到东门妈妈驿站领取。", "东门妈妈驿站", "8A3B9");
        // 「尾号1234」不是码
        check("【顺丰速运】尾号1234的快件已到达丰巢柜，取件码 66778899。", null, "66778899");
    }

    @Test
    public void nonPickupTextsGiveNothing() {
        // A long tracking number is not a pickup code.
        check("【中通快递】您的快递单号75312345678901已发出。", null);
        // A bank verification code is not a pickup code.
        check("【某银行】您的验证码为123456，请勿泄露。", null);
        // Pickup wording without any code gives an empty list.
        check("【淘宝】商品待取件提醒：您的包裹已到驿站，请尽快领取。", null);
        // 无特征词
        check("提货码 123456", null);
        // Empty text gives no codes and an empty place. Null input gives the same results.
        check("", "");
        assertEquals(Collections.emptyList(), PickupExtractor.extract(null));
        assertEquals("", PickupExtractor.extractPlace(null));
    }

    @Test
    public void excludedCandidatesAreNoCodes() {
        check("您的包裹已到驿站，请凭手机尾号1234取件。", null); // 排除头词
        check("您的包裹已到驿站，凭108号柜取件。", null);        // 排除尾词
        check("您的包裹已到驿站，凭到站通知 8866 领取。", null); // 凭 + 动作字
        check("您的包裹已到驿站，请出示 8866。", null);          // 码后无取件动作
    }

    @Test
    public void placeNeverHoldsRejectWords() {
        for (String text : new String[] {
                "【丰巢】您的快递已存入望江路丰巢快递柜，取件码58290411，请及时取件。",
                "【兔喜生活】取件码A-12-345、B-3-6789，请到锦绣路18号兔喜超市取件。",
                "【顺丰速运】尾号1234的快件已到达丰巢柜，取件码 66778899。"}) {
            String place = PickupExtractor.extractPlace(text);
            // For each of these texts the place, which may be empty, must contain none of the
            // reject words.
            for (String w : GeneratedRules.PLACE_REJECT_WORDS) assertFalse(place, place.contains(w));
        }
    }
}
