// Part of the stand-in for the hiptop: the speaker. It prints the number of the sound played.
package danger.audio;

public class Meta
{
    public static void play(int sound)
    {
        System.out.println("Speaker: sound " + sound);
    }
}
