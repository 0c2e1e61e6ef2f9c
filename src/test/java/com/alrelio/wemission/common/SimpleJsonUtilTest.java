package com.alrelio.wemission.common;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import com.alrelio.wemission.AppTest;
import com.alrelio.wemission.protocol.MissionNews;

/** The JSON of a reply filling a protocol class, as the finished-missions list reads its rows. */
public class SimpleJsonUtilTest extends AppTest {

	@Test
	public void aDecimalNumberFillsAFloatField() throws Exception {
		// 2.5 arrives as a double and 3 as an int. Each must land in its field of its own type,
		// the float Reward and the int count.
		MissionNews news = SimpleJsonUtil.jsonObjectToObject(new JSONObject().put("Reward", 2.5).put("MissionVoteCount", 3), MissionNews.class);
		assertEquals(2.5f, news.Reward, 0);
		assertEquals(3, news.MissionVoteCount);
	}
}
