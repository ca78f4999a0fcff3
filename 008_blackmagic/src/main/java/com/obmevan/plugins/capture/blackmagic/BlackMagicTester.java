/*
 * Probes each capture card, prints what it offers and saves a PNG preview per tested display mode,
 * then can optionally run a live capture. main checks the flags first: -h prints usage, -n hands
 * off to BlackMagicNativeTester and -l reruns main without end. Otherwise a Tester runs per card
 * and its inputs and audio connectors are stored back on the card, which the listing and
 * ReaderInfo.setUpReader then read. For capture, setUpReader builds a configured Reader from the
 * Blackmagic options or stdin prompts. Listeners then feed frames and samples to an optional file
 * writer, raw audio file and web stream until Enter is pressed.
 */
package com.obmevan.plugins.capture.blackmagic;

import com.obmevan.cattura_commons.utilities.StringUtilities;
import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.cattura_media_commons.properties.ImageExtension;
import com.obmevan.cattura_xuggler_commons.utilities.XugglerImageUtilities;
import com.obmevan.encode.media.xuggler.writer.XugglerMediaWriter;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative;
import com.obmevan.share.media.commons.PrimitiveStruct;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.time.FPS;
import com.obmevan.share.utils.time.Time;
import com.obmevan.share.xuggler_commons.Packets;
import com.obmevan.streaming.cws.CWSStream;
import com.obmevan.streaming.cws.CWSStreamServer;
import com.google.common.collect.Lists;
import com.xuggle.xuggler.IVideoPicture;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class BlackMagicTester
{

/**
 * The flags are matched as exact strings anywhere in argv, while the same argv is also parsed by
 * BlackMagicArguments. The flags are checked in the order -h, -n, -l, and the first one found ends
 * main after its branch, so -h wins over every other flag.
 */
public static void main(String... argv) throws IOException
{
    List<String> args = Arrays.asList(argv);
    BlackMagicArguments bmArgs = new BlackMagicArguments(argv);

    if (args.contains("-h"))
    {
        println("Usage: java -jar blackmagic-library-tester-1.0.0.jar [-n] [-l] [-c] [-w] [-s] [-a] [blackmagic options]");
        println("-n: use JNI bindings directly (without using non-JDK code)");
        println("-l: loop indefinitely");
        println("-c: capture audio and video");
        println("-w: write captured audio and video into a file (implies -c)");
        println("-s: write captured video into a web stream (implies -c)");
        println("-a: dump raw audio data (implies -c)");
        println("");
        println("Blackmagic options are as follows:");
        println(BlackMagicArguments.explain());
        return;
    }
    if (args.contains("-n"))
    {
        BlackMagicNativeTester.main(argv);
        return;
    }
    if (args.contains("-l"))
    {
        loop();
        return;
    }

    // This Scanner is passed to setUpReader, which reads every interactive menu choice through it.
    Scanner in = new Scanner(System.in);
    int choice;

    BlackMagic magic = BlackMagic.getInstance();

    List<BlackMagic.Card> cards = magic.getCards();


    choice = -1;
    String workingDirectory = new File(".").getCanonicalPath();
    for (BlackMagic.Card card : cards)
    {
        // When boards are given, a card is tested only if its index equals one of the board IDs.
        // Skipped cards are still listed below, with whatever video inputs they already carry.
        if (!bmArgs.getBoards().isEmpty())
        {
            boolean found = false;
            for (BmdNative.BmdBoard board : bmArgs.getBoards())
                if (card.getIndex() == board.getID())
                    found = true;
            if (!found)
                continue;
        }
        println("Testing card: " + card.getAlias());
        long startTime = System.nanoTime();

        Tester tester = magic.tester(card);

        // Each Tester setting is overridden only when the arguments supply it (a non-empty list,
        // or a timeout above zero); otherwise the Tester keeps its own default.
        if (!bmArgs.getVideoConnectors().isEmpty())
            tester.setVideoConnectorsToTest(bmArgs.getVideoConnectors());
        if (!bmArgs.getDisplayModes().isEmpty())
            tester.setDisplayModesToTest(bmArgs.getDisplayModes());
        if (bmArgs.getDetectionTimeoutMillis() > 0)
            tester.setDetectionTimeoutMillis(bmArgs.getDetectionTimeoutMillis());
        Tester.AggregateTesterResult result = tester.test();
        // The tested inputs and audio connectors are copied onto the card, so the listing below
        // and the input menu in setUpReader see the test results.
        card.setVideoInputs(tester.getVideoInputs());
        card.setAudioConnectors(tester.getAudioConnectors());

        println("Test took ", (System.nanoTime() - startTime), " nanos");
        println("Longest test was ", result.getLongestSuccessfulDurationNs(), " nanos");
    }
    header("Cards");
    // Inputs are collected in card order, then input order; setUpReader numbers its menu from this
    // list, so entry 1 is the first input of the first listed card.
    List<BlackMagic.VideoInput> availableInputs = Lists.newArrayList();
    for (BlackMagic.Card card : cards)
    {
        header(card.getID());
        println("Card ID: ", card.getID());
        println("Card alias: ", card.getAlias());
        println("Card Description: ", card.getDescription());
        println("Available audio inputs: ", card.getAudioConnectors());
        println();
        header("Video inputs for " + card.getID());
        for (BlackMagic.VideoInput input : card.getVideoInputs())
        {
            availableInputs.add(input);
            header(input.getID());
            println("Input ID: ", input.getID());
            println("Input alias: ", input.getAlias());
            println("Supported display modes: ", input.getTestedDisplayModes());
            println();
            for (BmdNative.EDisplayMode mode : input.getTestedDisplayModes())
            {
                // A preview is saved for each tested mode, named from the input ID and mode name
                // through createSafeID. delete() releases the picture once it has been written.
                final IVideoPicture preview = XugglerImageUtilities.getIVideoPictureFromVideoData(input.getPreviewForDisplayMode(mode));
                XugglerImageUtilities.save(preview, workingDirectory, StringUtilities.createSafeID(input.getID() + "-" + mode.name()), ImageExtension.png.name());
                preview.delete();
            }
        }
    }
    // Any one of -c, -w, -a or -s starts a capture; -w, -a and -s each also enable their own
    // output.
    if (args.contains("-c") || args.contains("-w") || args.contains("-a") || args.contains("-s"))
    {
        final ReaderInfo readerInfo = ReaderInfo.setUpReader(bmArgs, in, magic, availableInputs);

        final Reader reader = readerInfo.getReader();

        // Each output lives in an AtomicReference that the anonymous listeners can read; a null
        // value means that output is switched off.
        final AtomicReference<XugglerMediaWriter> writer = new AtomicReference<>();
        if (args.contains("-w"))
        {
            // The encoder takes its frame size from the chosen display mode. configure() runs
            // here, before startup() further down.
            XugglerMediaWriter.Configuration writerConfig = XugglerMediaWriter.Configuration.make(true, true, new File(".").getAbsolutePath(), "output", readerInfo.getDisplayMode().getWidth(), readerInfo.getDisplayMode().getHeight(), "");
            writerConfig.setTargetFPS(-1.0);
            writer.set(new XugglerMediaWriter(writerConfig));
            writer.get().configure();
        }

        // With -a, raw audio bytes are written one chunk after another, with no header, to "rawB"
        // in the working directory.
        final File rawB = new File("rawB");
        final AtomicReference<DataOutputStream> outB = new AtomicReference<>();
        if (args.contains("-a"))
            outB.set(new DataOutputStream(new FileOutputStream(rawB)));

        final AtomicReference<CWSStream> stream = new AtomicReference<>();
        if (args.contains("-s"))
        {
            // The stream server is started first, then a stream named "stream" is made with the
            // display mode's size.
            CWSStreamServer.assureRunning();
            stream.set(CWSStreamServer.make("stream", readerInfo.getDisplayMode().getWidth(), readerInfo.getDisplayMode().getHeight()).get());
        }

        final long startTime = System.nanoTime();

        // Each audio chunk is passed to the writer as a packet and appended to the raw file. A
        // write failure is rethrown unchecked because onASamples declares no checked exception.
        reader.registerAListener(new Reader.AudioListener()
        {
        @Override
        public void onASamples(final PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata data)
        {
            header("Recieved Audio");
            if (writer.get() != null)
                writer.get().pushPacket(new Packets.Immutable(data.data, data.elapsedNs, data.fmt, Collections.EMPTY_SET), Callback.noop);
            if (outB.get() != null)
            {
                try
                {
                    outB.get().write(data.data);
                }
                catch (IOException e)
                {
                    throw new RuntimeException(e);
                }
            }
        }
        });

        reader.registerVListener(new Reader.VideoListener()
        {
        // _fps counts frames for the rate shown in each header, and _picture holds the newest
        // frame for the snapshot runner.
        private FPS.VO.Counter _fps    = new FPS.VO.Counter();
        private AtomicReference<PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata> _picture = new AtomicReference<>();
        private Runner _snapshotRunner = new Runner.Atomic("Video snapshot saver", true);
        {
            // This instance initializer starts the snapshot runner as soon as the listener is
            // built, before reader.start(). Each cycle saves the newest frame, if there is one,
            // under the same input-based file name and then sleeps 5000 ms, so the PNG is
            // overwritten about every five seconds.
            _snapshotRunner.register(new Runner.Listener.Mixin()
            {
            @Override
            public void onCycle()
            {
                if (_picture.get() != null)
                {
                    final IVideoPicture vPic = XugglerImageUtilities.getIVideoPictureFromVideoData(_picture.get());
                    XugglerImageUtilities.save(vPic, workingDirectory, StringUtilities.createSafeID(readerInfo.getInput().getID()), ImageExtension.png.name());
                    vPic.delete();
                    println("Saved snapshot of video input");
                }
                Time.sleep(5000L);
            }
            });
            _snapshotRunner.requestStartup();
        }
        @Override
        public void onVPic(final PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata data)
        {
            // _picture is only set at the end of this method, so it is null only on the first
            // frame and the startup latency prints once.
            if (_picture.get() == null) {
                println("Took ", (System.nanoTime() - startTime), " ns to recieve video data");
            }

            this._fps.increment(1);
            // A picture is built only when a writer or stream needs one. It goes to the stream
            // first and then to the writer. If a writer exists, the picture is deleted in the
            // writer's callback; otherwise it is deleted right after transmit.
            if (writer.get() != null || stream.get() != null)
            {
                final IVideoPicture vPic = XugglerImageUtilities.getIVideoPictureFromVideoData(data);
                if (stream.get() != null)
                    stream.get().transmit(vPic);
                if (writer.get() != null)
                    writer.get().pushPacket(new Packets.Immutable(vPic, data.elapsedNs, Collections.EMPTY_SET), new Callback<Packets>()
                    {
                    @Override
                    public void on(Packets packet, Object... options)
                    {
                        vPic.delete();
                    }
                    });
                else
                    vPic.delete();
            }
            header("Recieved Video [" + this._fps.getCountPerUnit(TimeUnit.SECONDS) + " FPS]");
            // Storing the frame here hands it to the snapshot runner's thread through the
            // AtomicReference.
            this._picture.set(data);
            println();
        }
        });

        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

        println("Starting capture.");
        if (writer.get() != null)
            println("Encoding video to `output.mp4`");
        if (outB.get() != null)
            println("Writing raw audio data to `rawB`.");
        println("Press enter key to stop.");
        // The writer and stream start before reader.start(), so they are running when frames begin
        // to arrive.
        if (writer.get() != null)
            writer.get().startup();
        if (stream.get() != null)
            stream.get().start();
        reader.start();
        // Blocks until a line is read on stdin. The reader is then stopped before the writer, raw
        // file and stream are closed.
        stdin.readLine();
        reader.stop();
        if (writer.get() != null)
            writer.get().shutdown();
        if (outB.get() != null)
            outB.get().close();
        if (stream.get() != null)
            stream.get().stop();
    }
}

private static void header(String text)
{
    System.out.println("----------[" + text + "]----------");
}

/**
 * The objects are printed one after another with no separator; with no arguments, println prints
 * an empty line.
 */
private static void println(Object... objects)
{
    print(objects);
    System.out.println();
}

private static void print(Object... objects)
{
    for (Object object : objects)
        System.out.print(object);
}

/**
 * Runs main() again and again with no arguments. An IOException is printed and the loop goes on;
 * any other exception ends it.
 */
private static void loop()
{
    while (true)
    {
        try
        {
            main();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}

/**
 * An immutable record of the configured Reader together with the input, display mode, channel
 * count and sample rate it was set up with. main reads the display mode for output sizes and the
 * input ID for snapshot names.
 */
private static class ReaderInfo
{
private final Reader _reader;
private final BlackMagic.VideoInput _input;
private final BmdNative.EDisplayMode _dispMode;
private final int _channels;
private final BmdNative.EAudioSampleRate _sampleRate;

private ReaderInfo(final Reader reader,
                     BlackMagic.VideoInput input,
                     BmdNative.EDisplayMode displayMode,
                     int channels,
                     BmdNative.EAudioSampleRate sampleRate)
{
    this._reader = reader;
    this._input = input;
    this._dispMode = displayMode;
    this._channels = channels;
    this._sampleRate = sampleRate;
}

public Reader getReader()
{
    return _reader;
}

public BlackMagic.VideoInput getInput()
{
    return _input;
}

public BmdNative.EDisplayMode getDisplayMode()
{
    return _dispMode;
}

public int getChannels()
{
    return _channels;
}

public BmdNative.EAudioSampleRate getSampleRate()
{
    return _sampleRate;
}

/**
 * Each setting is taken from bmArgs when it is set; otherwise it is asked for on stdin. Every menu
 * is numbered from 1, and the typed number minus one is the index. For example, typing 2 at the
 * display-mode prompt picks values()[1]. A number outside the menu throws IndexOutOfBounds, and a
 * token that is not an integer makes nextInt throw.
 */
public static ReaderInfo setUpReader(BlackMagicArguments bmArgs,
                                     Scanner in,
                                     BlackMagic magic,
                                     List<BlackMagic.VideoInput> availableInputs)
{
    int choice = 0;
    int i = 1;

    List<BlackMagic.Card> cards = magic.getCards();

    //choose card and video input
    BlackMagic.VideoInput input = null;
    BlackMagic.Card card = null;
    // The menu is skipped only when both board and video connector are given and match a tested
    // input. If several inputs match, the last one wins.
    if (bmArgs.getVideoConnector() != null && bmArgs.getBoard() != null)
    {
        for (BlackMagic.Card aCard : cards)
            if (aCard.getIndex() == bmArgs.getBoard().getID())
                for (BlackMagic.VideoInput anInput : aCard.getVideoInputs())
                    if (anInput.getConnector() == bmArgs.getVideoConnector())
                    {
                        input = anInput;
                        card = aCard;
                    }
    }
    // The menu also appears when the given board and connector match no tested input. It lists the
    // inputs of every listed card, and the card is then found as the last card whose inputs
    // contain the choice.
    if (input == null)
    {
        println("Choose video input:");
        for (BlackMagic.VideoInput anInput : availableInputs)
        {
            println(i, "): ", anInput.getID());
            i++;
        }
        println();
        print("? ");
        choice = in.nextInt();
        input = availableInputs.get(choice - 1);
        for (BlackMagic.Card aCard : cards)
            if (aCard.getVideoInputs().contains(input))
                card = aCard;
    }

    //choose display mode
    BmdNative.EDisplayMode displayMode = bmArgs.getDisplayMode();
    if (displayMode == null)
    {
        println("Choose display mode:");
        i = 1;
        for (BmdNative.EDisplayMode d : BmdNative.EDisplayMode.values())
        {
            println(i, "): ", d);
            i++;
        }
        println();
        print("? ");
        choice = in.nextInt();
        displayMode = BmdNative.EDisplayMode.values()[choice-1];
    }

    //choose audio connector
    BmdNative.EAudioConnector audioConnector = bmArgs.getAudioConnector();
    if (audioConnector == null)
    {
        println("Choose audio connector:");
        i = 1;
        for (BmdNative.EAudioConnector d : BmdNative.EAudioConnector.values())
        {
            println(i, "): ", d);
            i++;
        }
        println();
        print("? ");
        choice = in.nextInt();
        audioConnector = BmdNative.EAudioConnector.values()[choice-1];
    }

    //choose sample rate
    BmdNative.EAudioSampleRate rate = bmArgs.getAudioSampleRate();
    if (rate == null)
    {
        println("Choose audio sample rate:");
        // i starts at 0 here but i+1 is printed, so the numbering still starts at 1, as in the
        // other menus.
        i = 0;
        for (BmdNative.EAudioSampleRate r : BmdNative.EAudioSampleRate.values())
        {
            println(i+1, "): ", r);
            i++;
        }
        println();
        print("? ");
        choice = in.nextInt();
        rate = BmdNative.EAudioSampleRate.values()[choice-1];
    }

    //choose sample depth
    BmdNative.EAudioSampleType type = bmArgs.getAudioSampleDepth();
    if (type == null)
    {
        println("Choose audio sample depth:");
        i = 0;
        for (BmdNative.EAudioSampleType t : BmdNative.EAudioSampleType.values())
        {
            println(i+1, "): ", t);
            i++;
        }
        println();
        print("? ");
        choice = in.nextInt();
        type = BmdNative.EAudioSampleType.values()[choice-1];
    }

    int numChannels = bmArgs.getChannels();
    // A channel count below 1 from the arguments counts as not given and is asked for.
    if (numChannels < 1)
    {
        println("Number of audio channels? ");
        numChannels = in.nextInt();
    }

    println("Setting up Reader with card ", card.getID(),
            ", video input ", input.getID(),
            ", audio connector ", audioConnector,
            ", display mode ", displayMode,
            ", sample rate ", rate,
            ", sample type ", type,
            ", number of channels ", numChannels
    );

    // The reader is fully configured here but not started; main starts it only after the listeners
    // are registered. Video is throttled only when a positive FPS was given.
    Reader reader = magic.getReaderForCard(card);
    reader.setVideoInput(input);
    reader.setDisplayMode(displayMode);
    reader.setAudioConnector(audioConnector);
    reader.setAudioChannelsNum(numChannels);
    reader.setAudioSampleDepth(type);
    reader.setAudioSampleRate(rate);
    if (bmArgs.getFPS() > 0.0)
        reader.throttleVideoIn(bmArgs.getFPS());
    return new ReaderInfo(reader, input, displayMode, numChannels, rate);
}

}
}
