public final class CheatDetector {
    // up, up, down, down, left, right, left, right (keys 2 2 8 8 4 6 4 6)
    public final int[] cheatCode = new int[]{50, 50, 56, 56, 52, 54, 52, 54};
    public int[] keyHistory;
    public int keyCount;
    public boolean cheatsEnabled;
    public Menu messageMenu;
    public int messageTimer;
    public static boolean messageShown;
}
