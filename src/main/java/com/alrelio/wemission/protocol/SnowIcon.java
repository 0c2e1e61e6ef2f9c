package com.alrelio.wemission.protocol;

public class SnowIcon {

	/**
	 * Font family the glyph strings below are drawn with; the codes only mean something in this
	 * font.
	 */
	public final static String SnowIconFamilyName = "icomoon";

	/**
	 * Indexed by SnowIconEnum ordinal, so entries must stay in exactly the same order as the enum
	 * constants; inserting or removing one shifts every icon after it. Entry 0 is empty for
	 * SnowIconNone.
	 */
	public final static String[] SnowIconCode = {
		"", //SnowIconNone
		"\ue036", //SnowIconUsers
		"\ue056", //SnowIconPictures
		"\ue053", //SnowIconMap
		"\ue052", //SnowIconStreetsign
		"\ue051", //SnowIconKey
		"\ue050", //SnowIconLightbulb
		"\ue048", //SnowIconPencil
		"\ue047", //SnowIconMic
		"\ue046", //SnowIconCaution
		"\ue045", //SnowIconProfilemale
		"\ue044", //SnowIconMapPin
		"\ue043", //SnowIconChat
		"\ue042", //SnowIconAlarmclock
		"\ue041", //SnowIconHappy
		"\ue040", //SnowIconSad
		"\ue038", //SnowIconCheckmark
		"\ue016", //SnowIconCrossmark
		"\ue039", //SnowIconEdit
		"\uc011", //SnowIconMale
		"\uc010", //SnowIconFemale
		"\ue037", //SnowIconStarbig
		"\uc009", //SnowIconUser
		"\ue035", //SnowIconCamera
		"\ue034", //SnowIconTag
		"\ue033", //SnowIconLocation
		"\ue032", //SnowIconBubble
		"\ue031", //SnowIconPhone
		"\ue030", //SnowIconMail
		"\ue029", //SnowIconPhoto
		"\ue028", //SnowIconPaperplane
		"\ue027", //SnowIconBanknote
		"\uc021", //SnowIconFood
		"\ue024", //SnowIconSearch
		"\ue023", //SnowIconTrash
		"\ue022", //SnowIconCheck
		"\ue021", //SnowIconCross
		"\uc006", //SnowIconDelete
		"\ue020", //SnowIcon cloudy
		"\ue019", //SnowIcon alarm
		"\ue018", //SnowIcon spinner
		"\ue015", //SnowIconCny
		"\ue013", //SnowIconStar
		"\ue014", //SnowIconStarfull
		"\ue012", //SnowIconExclamation
		"\ue011", //SnowIconSmile
		"\ue010", //SnowIconFrown
		"\ue009", //SnowIconMeh
		"\ue008", //SnowIconCirclenotch
		"\ue007", //SnowIconSend
		"\ue005", //SnowIconSound
		"\ue002", //SnowIconArrowleft
		"\ue001", //SnowIconArrowright
		"\uc015", //SnowIconMore
		"\ue025", //SnowIconPaper
		"\ue057", //SnowIconPencil2
		"\ue060", //SnowIconMobile
		"\ue055", //SnowIconLock
		"\ue054", //SnowIconEnvelope
		"\ue059", //SnowIconRecycle
		"\ue058", //SnowIconHeart
		"\ue02a", //SnowIconLike
		"\uc017", //SnowIconMission
		"\uc013", //SnowIconKeyboard
		"\uc008", //SnowIconBlacklist
		"\uc007", //SnowIconClock
		"\uc012", //SnowIconComment
		"\uc005", //SnowIconChatEmoji
		"\uc003", //SnowIconChatMore
		"\uc014", //SnowIconSettings
		"\uc001", //SnowIconChatVoice
		"\uc004", //SnowIconMapMission
		"\uc018", //SnowIconGetMissions
		"\uc017", //SnowIconMyMissions
		"\u0e59", //SnowIconPlus
		"\u0e58", //SnowIconMenu
		"\u0e60", //SnowIconForumn
		"\uc020", //SnowIconChatPhoto
		"\uc018", //SnowIconChatHideKeyboard
		"\uc016", //SnowIconRewardThankyou
		"\uc022", //SnowIconRewardMoney
		"\uc023", //SnowIconPowerOff
		"\uc025", //snow arrowdown small
		"\uc024", //snow arrowup small
		"\uc027", //snow sort 
		"\uc029", //snow outline left
		"\uc028", //snow outline right
		"\uc030", //snow grid
		"\uc031", //snow android share
		"\ue061", //snow heart small
		"\ue062", //snow tv
		"\ue063", //snow student
		"\ue064", //snow party
		"\ue065", //snow arrow down small
		"\ue066", //snow download

	};

	/**
	 * Constants are used through ordinal() as indices into SnowIconCode, for example
	 * SnowIconCheck.ordinal() is 35 and selects the check glyph. New constants must be appended
	 * here and in SnowIconCode at the same position.
	 */
	public enum SnowIconEnum {

		SnowIconNone,
		SnowIconUsers,
		SnowIconPictures,
		SnowIconMap,
		SnowIconStreetsign,
		SnowIconKey,
		SnowIconLightbulb,
		SnowIconPencil,
		SnowIconMic,
		SnowIconCaution,
		SnowIconProfilemale,
		SnowIconMapPin,
		SnowIconChat,
		SnowIconAlarmclock,
		SnowIconHappy,
		SnowIconSad,
		SnowIconCheckmark,
		SnowIconCrossmark,
		SnowIconEdit,
		SnowIconMale,
		SnowIconFemale,
		SnowIconStarbig,
		SnowIconUser,
		SnowIconCamera,
		SnowIconTag,
		SnowIconLocation,
		SnowIconBubble,
		SnowIconPhone,
		SnowIconMail,
		SnowIconPhoto,
		SnowIconPaperplane,
		SnowIconBanknote,
		SnowIconFood,
		SnowIconSearch,
		SnowIconTrash,
		SnowIconCheck,
		SnowIconCross,
		SnowIconDelete,
		SnowIconCloudy,
		SnowIconAlarm,
		SnowIconSpinner,
		SnowIconCny,
		SnowIconStar,
		SnowIconStarfull,
		SnowIconExclamation,
		SnowIconSmile,
		SnowIconFrown,
		SnowIconMeh,
		SnowIconCirclenotch,
		SnowIconSend,
		SnowIconSound,
		SnowIconArrowleft,
		SnowIconArrowright,
		SnowIconMore,
		SnowIconPaper,
		SnowIconPencil2,
		SnowIconMobile,
		SnowIconLock,
		SnowIconEnvelope,
		SnowIconRecycle,
		SnowIconHeart,
		SnowIconLike,
		/**
		 * Reordering any constant changes the ordinal of every later one and mismatches it with
		 * its glyph.
		 */
		SnowIconMission,

		SnowIconKeyboard,
		SnowIconBlacklist,
		SnowIconClock,
		SnowIconComment,
		SnowIconChatEmoji,
		SnowIconChatMore,
		SnowIconSettings,
		SnowIconChatVoice,
		SnowIconMapMission,
		SnowIconGetMissions,
		SnowIconMyMissions,
		SnowIconPlus,
		SnowIconMenu,
		SnowIconForumn,
		SnowIconChatPhoto,
		SnowIconChatHideKeyboard,
		SnowIconRewardThankyou,
		SnowIconRewardMoney,
		SnowIconPowerOff,
		SnowIconArrowdown,
		SnowIconArrowup,
		SnowIconSort,
		SnowIconOutlineLeft,
		SnowIconOutlineRight,
		SnowIconGrid,
		SnowIconAndroidShare,
		SnowIconHeartSmall,
		SnowIconTV,
		SnowIconStudent,
		SnowIconParty,
		SnowIconArrowDownSmall,
		SnowIconDownload
	};
}
