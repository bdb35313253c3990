package pl.norlavo.connection;

public class Config {

	// directory name to store captured images and videos
    public static final String IMAGE_DIRECTORY_NAME = "CarPatrol";
    public static final String FILE_UPLOAD_URL = "http://www.photo.upload.example/fileUpload.php";
    
}
