/*
 * Groups the app's integer codes and a few screen-derived sizes into nested holder classes, one
 * per concept such as mission category, message type or upload status. Callers pass and compare
 * these codes in place of literals. The same number appears in many groups, so a code only has
 * meaning alongside its group. Two groups compute their values from the display metrics when first
 * loaded rather than holding literals.
 */
package com.alrelio.wemission.common;

public class SnowType {
	
	/**
	 * Computed once, when this class is first used, as a third of the screen width and height at
	 * that moment, so ContextUtil.getInstance() must already return a usable context and later
	 * rotation does not change the values. Example: a 1080 x 1920 screen gives Width 360 and
	 * Heigth 640.
	 */
	public static class ThumbnailsSize {
		public final static int Width = ContextUtil.getInstance().getResources().getDisplayMetrics().widthPixels/3;
		public final static int Heigth = ContextUtil.getInstance().getResources().getDisplayMetrics().heightPixels/3;
		/**
		 * Both operands are cast to double so the ratio keeps its fraction: 640.0 / 360.0 is about
		 * 1.78, while int division would give 1.
		 */
		public final static double Proportion = (double)Heigth / (double)Width;
	}
	
	public static class SourceImageSize {
		public final static int Width = 750;
		public final static int Heigth = 7500;
	}
	
	public static class PickImageThumbSize {
		/**
		 * Integer quarter of the screen width minus 4, for example 1080 / 4 - 4 = 266; it is also
		 * fixed when the class first loads.
		 */
		public final static int Width = ContextUtil.getInstance().getResources().getDisplayMetrics().widthPixels/4 - 4;
	}
	
	public static class CropType
	{
		public final static int Width = 1;
		public final static int Heigth = 2;
		public final static int Length = 3;
	}
	
	public static class UploadImageType
	{
		public final static int PersonalImage = 1;
		public final static int Background = 2;
		public final static int SaveWithCrop = 3;
		public final static int SaveWithScale = 4;
		public final static int TopicGroupIcon = 5;
		public final static int PhotoAlbum = 6;
	}
	
	public static class EmailStatus {
		public final static int Unbind = 0; //没有认证的邮箱
		public final static int	UnActive = 1; //绑定未激活
		public final static int	Binded = 2; //绑定已经激活
	}
	
	public static class MissionCategory
	{
		public final static int All = 0;
		public final static int Help = 1;
		public final static int Market = 2;
		public final static int Study = 3;
		public final static int Activity = 4;
		public final static int Job = 5;
	}
	
	public static class MissionRange
	{
		public final static int Country = 0;
		public final static int Province = 1;
		public final static int School = 2;
		
	}
	
	/**
	 * The codes are 2, 4 and 6 rather than consecutive, so they cannot serve as array indexes or
	 * be stepped through by increments of one.
	 */
	public static class MissionStatus
	{
		public final static int Underway = 2;
		public final static int Close = 4;
		public final static int Finished = 6;
	}
	
	public static class MissionOrderBy {
		public final static int DEFAULT = 0;
		public final static int TYPE_TIME = 1; //排序方式：按日期最新
		public final static int TYPE_REWARD = 2; //排序方式：按报酬
		public final static int TYPE_NEAR_DISTANCE = 3; //排序方式：按地理位置
		public final static int TYPE_NEAR_SCHOOL = 4; //排序方式：按学校
	}
	
	/**
	 * ALL is 4, not 0 as in MissionCategory.All, so a check for all types has to compare with
	 * MissionType.ALL rather than assume zero.
	 */
	public static class MissionType {
		public final static int ALL = 4; //使用了ALL就是全部发布和接受
		public final static int VOTE = 1; //投票发布的任务
		public final static int PUBLICSH = 2; //发布的任务
		public final static int GET = 3; //接受的任务
	}
	
	public static class MessageType {
		public final static int TEXT = 0;
		public final static int IMAGE = 1;
		public final static int VOICE = 2;
		public final static int VIDEO = 3;
		
		public final static int NOTIFICATION = 4;//网络数据变问通知类型正好为4
	}
	
	public static class MissionVoteStatus {
		public final static int UnVote = 0;
		public final static int Voted = 1;
		public final static int Cancel = 2;
	}
	
	public static class GenderType {
		public final static int None = 0;
		public final static int Male = 1;
		public final static int Female = 2;
	}
	
	public static class UploadIconStatus {
		public final static int None = 0; //与本地一致，不再上传
		public final static int NoRegister = 1; //未选择头像，注册时可不传
		public final static int Picked = 2; //已选择头像，没有上传到服务器
		public final static int Registered = 3; //已经选择头像，并且上传到服务器
	}
	
	public static class ReportType {
		public final static int Fraud = 1; //报名欺诈
		public final static int Pormographic = 2; //色情信息
		public final static int Harasssment = 3; //骚扰信息
		public final static int Other = 4; //其它信息
	}
	
	public static class NotificationType
	{
		public final static int MISSION = 1;
		public final static int TOPIC = 2;
		public final static int USER = 3;
	}
	
	public static class DynamicType {
		public final static int Mission = 1;
		public final static int Topic = 2;
		public final static int Album = 3;
		public final static int Dynamic = 4;
		public final static int UserProfile = 5;
	}
	
	/**
	 * 目前仅消息聊天中使用
	 * 创建消息时需要指定类型。
	 */
	public static class ChatObjectType {
		public final static int USER = 5;
		public final static int GROUP = 103;
	}
	
	/**
	 * 系统支持的对象类型
	 */
	public static class ImageType {
		public final static int MissionIcon = 1; //任务图片压缩
		public final static int VoteIcon = 2; //任务投票图片压缩
		public final static int SourceImage = 3; //任务原图压缩
		public final static int Thumbsnail = 4; //消息，首页缩略图
		public final static int ChatSourceImage = 5;
		public final static int ChatThumbsnail = 6;
		public final static int UserProfileIcon = 7;
		public final static int AlbumThumbnails = 8;
	}
	
	/**
	 * 系统的错误码定义
	 *
	 */
	public static class ErrorCode {
		
	}
	
	/**
	 * Unlike the other groups, these fields are not final, so any code can reassign them and every
	 * reader sees the change; they start at the lowest ends of the longitude and latitude ranges.
	 */
	public static class InvalidPosition
	{
		public static double Longitude = -180;
		public static double Latitude = -90;
	}
	
	public static class RewardType
	{
		public final static int THANK = 0;
		public final static int MONEY = 1;
		public final static int FOOD = 2;
	}
}
