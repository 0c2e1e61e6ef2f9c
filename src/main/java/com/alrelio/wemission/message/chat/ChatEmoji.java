package com.alrelio.wemission.message.chat;

/**
 * One cell of the emoji grid: a face drawable with its text code, the delete key
 * (id R.drawable.face_del_icon) or an empty filler (id 0); the last two have no code.
 */
public class ChatEmoji {

	/**
	 * 0 marks an empty filler; Android resource ids are never 0, so it cannot clash with a face.
	 */
	private int id;
	private String character;

	public ChatEmoji(int id, String character) {
		this.id = id;
		this.character = character;
	}

	public int getId() {
		return id;
	}

	public String getCharacter() {
		return character;
	}
}
