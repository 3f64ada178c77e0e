/*
 * Mutable settings for one download request, defaulting to priority 10, network 7, callback
 * condition 1 and three retries, with a text form for display.
 */
package app.biometric;

public final class DownloadParam {
    public int priority = 10;
    public int network = 7;
    public int callbackCondition = 1;
    public int retryCount = 3;
    public String name;
    public String filePath;

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder("Param{priority=");
        stringBuilder.append(priority);
        stringBuilder.append(", network=");
        stringBuilder.append(network);
        stringBuilder.append(", callbackCondition=");
        stringBuilder.append(callbackCondition);
        // callbackType is printed as a fixed 1 with no backing field, and retryCount and name are
        // left out of the text.
        stringBuilder.append(", callbackType=");
        stringBuilder.append(1);
        stringBuilder.append(", fileStorePath='");
        stringBuilder.append(filePath);
        stringBuilder.append('\'');
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
