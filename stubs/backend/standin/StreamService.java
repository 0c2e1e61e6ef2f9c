package standin;

/** streamservice.svc uploads and downloadservice.svc downloads of pictures, held in memory by id. */
public class StreamService {

	/** Upload type of a head icon (uploadImage/1). */
	static final int HEAD_ICON = 1;

	StreamService(final Backend backend) {
		backend.route("streamservice.svc", "uploadImage", true, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				String id = Backend.newID();
				backend.images.put(id, call.body);
				if (Integer.parseInt(call.param) == HEAD_ICON) {
					call.user.icon = id;
				}
				return id;
			}
		});
		// downloadpicture/{id}-{type} and downloadIcon/{id}-{type}-{gender}: every size is the stored picture.
		backend.route("downloadservice.svc", "downloadpicture", false, download(backend, "-\\d+$"));
		backend.route("downloadservice.svc", "downloadIcon", false, download(backend, "-\\d+-\\d+$"));
	}

	private static Backend.Handler download(final Backend backend, final String suffix) {
		return new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				byte[] image = backend.images.get(call.param.replaceAll(suffix, ""));
				return image == null ? new Backend.Raw(404, new byte[0], "text/plain") : new Backend.Raw(200, image, "image/jpeg");
			}
		};
	}
}
