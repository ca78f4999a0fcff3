/*
 * Models a capture card as an element that holds a list of inputs. Each input holds separate audio
 * and video format lists plus selection restrictions, and each level converts itself to and from a
 * JSON StringMimeType. Serialization nests: Card.to embeds the input list's own serialization,
 * which holds each Input's form, which in turn holds each Format's audio, video and preview forms.
 * populate walks the same shape back. The capability queries read this tree: a card's audio or
 * video capability comes from its inputs' format lists, while what is selected also depends on the
 * inputs chosen with selectInput and their enabled flags.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.cattura_commons.utilities.parsing.DataStructure;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.forms.ElementList;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

/**
 * Cloneable is met by the clone method below, which copies through serialization instead of
 * Object.clone.
 */
public class Card extends Element.Default implements Cloneable
{
    //// CONSTANTS  ///////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String NAME = Card.class.getName();


    //// DATA  ////////////////////////////////////////////////////////////////////////////////////////////////////////
    private String                    _description;
    private String                    _address;
    private String                    _pluginId;
    /**
     * Written on every call to to, and read back as false when the key is absent, matching this
     * default.
     */
    private boolean                   _supportsSimultaneousAccess = false;
    /**
     * Any object may be stored, but to writes only its toString form and populate reads it back as
     * a String, so after a round trip this holds a String.
     */
    private Object                    _currentUser;
    /**
     * Replaced by a fresh list on every populate, so a caller still holding the list returned
     * earlier by getInputs keeps the old inputs after repopulating.
     */
    private ElementList<Input>        _inputs                     = new ElementList<Input>();


    //// CONSTRUCTORS  ////////////////////////////////////////////////////////////////////////////////////////////////
    public Card() { }

    public Card(String $description)
    {
        _description = $description;
    }


    //// PROPERTIES  //////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean getSupportsSimultaneousAccess()
    {
        return _supportsSimultaneousAccess;
    }

    public Card setSupportsSimultaneousAccess(boolean $supportsSimultaneousAccess)
    {
        _supportsSimultaneousAccess = $supportsSimultaneousAccess;
        return this;
    }

    public String getDescription()
    {
        return _description;
    }

    public Card setDescription(String $description)
    {
        _description = $description;
        return this;
    }

    public String getPluginId()
    {
        return _pluginId;
    }

    public Card setPluginId(String $pluginId)
    {
        _pluginId = $pluginId;
        return this;
    }

    public String getAddress()
    {
        return _address;
    }

    public Card setAddress(String $address)
    {
        _address = $address;
        return this;
    }

    public Object getCurrentUser()
    {
        return _currentUser;
    }

    public Card setCurrentUser(Object $currentUser)
    {
        _currentUser = $currentUser;
        return this;
    }

    /**
     * Returns the field itself, not a copy, so adding to or selecting through the returned list
     * changes this card.
     */
    public ElementList<Card.Input> getInputs()
    {
        return _inputs;
    }

    public Card addInput(Card.Input $input)
    {
        _inputs.add($input);
        return this;
    }

    /**
     * Looks the id up in the input list; the result is absent when no input has that id.
     */
    public Optional<Card.Input> getInput(String $inputId)
    {
        return this._inputs.getElement($inputId);
    }

    /**
     * An unknown id leaves the selection as it was and still returns this card for chaining; only
     * a found input is passed to selectElements.
     */
    public Card selectInput(String $inputId)
    {
        final Optional<Input> input = this.getInput($inputId);

        if (!input.isPresent())
        {
            return this;
        }

        _inputs.selectElements(input.get());

        return this;
    }


    //// METHODS  /////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public StringMimeType to(String $id)
    {
        // Null text fields and a null current user are left out rather than written as null, so
        // populate sees them as missing keys. The id, name, tags, the access flag and the inputs
        // are always written.
        StringMimeType.Builder builder = (new StringMimeType.Builder())
            .set("@class", NAME)
            .set("id", getID())
            .set("name", getName())
            .set("tags", getTags())
            .set("supportsSimultaneousAccess", _supportsSimultaneousAccess);

        if (null != _description)
        {
            builder.set("description", getDescription());
        }

        if (null != _address)
        {
            builder.set("address", getAddress());
        }

        if (null != _currentUser)
        {
            // Only the string form is kept, so the object's own type does not survive
            // serialization.
            builder.set("currentUser", _currentUser.toString());
        }

        if (null != _pluginId)
        {
            builder.set("pluginId", _pluginId);
        }

        // Each input is serialized by the list's own to, which produces the Input form defined
        // below for every entry.
        builder.set("inputs", _inputs.to(""));

        return builder.as(StringMimeType.FORMAT_TYPE.JSON);
    }


    /**
     * Restores the card from the shape written by to; inherited state is restored by the
     * superclass before this class reads its own keys.
     */
    @Override
    public boolean populate(StringMimeType $stringVO)
    {
        super.populate($stringVO);

        DataStructure navigator = DataStructure.create($stringVO);

        // A new list is built instead of adding to the old one, so repeated populate calls never
        // leave inputs from earlier data behind.
        _inputs = new ElementList<Input>();
        _inputs.populate(navigator.get("inputs").to(StringMimeType.FORMAT_TYPE.JSON));

        _supportsSimultaneousAccess = navigator.get("supportsSimultaneousAccess").or(false).toBoolean().getVal();

        // Optional keys are copied only when present. When a key is absent the field keeps
        // whatever it held before, which on a fresh Card means null.
        if (navigator.keys().contains("description"))
        {
            _description = navigator.get("description").toString();
        }

        if (navigator.keys().contains("address"))
        {
            _address = navigator.get("address").toString();
        }

        if (navigator.keys().contains("currentUser"))
        {
            _currentUser = navigator.get("currentUser").toString();
        }

        if (navigator.keys().contains("pluginId"))
        {
            _pluginId = navigator.get("pluginId").toString();
        }

        // Every path that completes returns true.
        return true;
    }


    /**
     * True as soon as any input has at least one video format, whatever the selection or enabled
     * flag; a card with no inputs gives false.
     */
    public boolean isVideoCaptureCard()
    {
        for (Card.Input input : _inputs)
        {
            if (input.isVideoInput())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * True when any input has at least one audio format, ignoring selection and the audio enabled
     * flag; false for a card with no inputs.
     */
    public boolean isAudioCaptureCard()
    {
        for (Card.Input input : _inputs)
        {
            if (input.isAudioInput())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike isVideoCaptureCard, only inputs currently selected in the list count, and each must
     * both carry video formats and have video enabled. For example, a selected input with video
     * formats but setVideoEnabled(false) gives false.
     */
    public boolean isVideoCaptureSelected()
    {
        for (Card.Input input : _inputs.getSelectedElements())
        {
            if (input.isVideoInput() && input.isVideoEnabled())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Needs a selected input that has audio formats and audio enabled; an unselected audio input,
     * or one with setAudioEnabled(false), does not count.
     */
    public boolean isAudioCaptureSelected()
    {
        for (Card.Input input : _inputs.getSelectedElements())
        {
            if (input.isAudioInput() && input.isAudioEnabled())
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Copies by serializing this card with to and populating a new Card from the result. The copy
     * shares no input or format objects with the original, holds only what to writes, and gets
     * currentUser back as its string form.
     */
    @Override
    public Card clone()
    {
        Card card = new Card();
        card.populate(this.to(""));
        return card;
    }


    /**
     * Describes one input of a card: its connector type, enabled flags, volume and two separate
     * format lists. The list a format lands in decides whether the input counts as audio, video or
     * both.
     */
    public static class Input extends Element.Default
    {
        public enum TYPE
        {
            HDMI,
            SDI,
            COMPOSITE,
            COMPONENT,
            RCA,
            USB,
            VGA,
            SVIDEO,
            ANALOG_AUDIO,
            OTHER
        }


        //// CONSTANTS  ///////////////////////////////////////////////////////////////////////////////////////////////////
        private static final String NAME = Input.class.getName();


        //// DATA /////////////////////////////////////////////////////////////////////////////////////////////////////////
        private String                    _description;
        private String                    _address;
        private Object                    _currentUser;
        private boolean                   _supportsSimultaneousAccess = false;
        /**
         * Formats are kept apart by kind: addFormat routes each one here or to the audio list by
         * its format type.
         */
        private ElementList<Format>       _videoFormats               = new ElementList<Format>();
        private ElementList<Format>       _audioFormats               = new ElementList<Format>();
        private List<Restriction>         _restrictions               = Lists.newArrayList();
        /**
         * Defaults to OTHER, and populate also falls back to OTHER when the type key is absent.
         */
        private Card.Input.TYPE           _type                       = Card.Input.TYPE.OTHER;
        /**
         * Enabled by default here and in populate when the key is missing; together with the video
         * flag it gates the card's capture-selected checks.
         */
        private boolean                   _audioEnabled               = true;
        private boolean                   _videoEnabled               = true;
        /**
         * Stored as given: neither the setter nor populate enforces any range.
         */
        private int                       _audioVolume                = 0;


        //// CONSTRUCTORS  ////////////////////////////////////////////////////////////////////////////////////////////////
        public Input() { }

        public Input(String $description)
        {
            _description = $description;
        }


        //// PROPERTIES  //////////////////////////////////////////////////////////////////////////////////////////////////

        public boolean supportsSimultaneousAccess()
        {
            return _supportsSimultaneousAccess;
        }

        /**
         * Shares its name with the getter above; this overload sets the flag and returns the input
         * for chaining.
         */
        public Input supportsSimultaneousAccess(boolean $supportsSimultaneousAccess)
        {
            _supportsSimultaneousAccess = $supportsSimultaneousAccess;
            return this;
        }

        public Object getCurrentUser()
        {
            return _currentUser;
        }

        public Input setCurrentUser(Object $currentUser)
        {
            _currentUser = $currentUser;
            return this;
        }

        public String getDescription()
        {
            return _description;
        }

        public Input setDescription(String $description)
        {
            _description = $description;
            return this;
        }


        public int getAudioVolume()
        {
            return _audioVolume;
        }

        public Input setAudioVolume(int $audioVolume)
        {
            _audioVolume = $audioVolume;
            return this;
        }

        public String getAddress()
        {
            return _address;
        }

        public Input setAddress(String $address)
        {
            _address = $address;
            return this;
        }

        public Card.Input.TYPE getInputType()
        {
            return _type;
        }

        public Card.Input setInputType(Card.Input.TYPE $type)
        {
            _type = $type;
            return this;
        }


        public boolean isVideoEnabled()
        {
            return _videoEnabled;
        }

        public Input setVideoEnabled(boolean $videoEnabled)
        {
            _videoEnabled = $videoEnabled;
            return this;
        }

        public boolean isAudioEnabled()
        {
            return _audioEnabled;
        }

        public Input setAudioEnabled(boolean $audioEnabled)
        {
            this._audioEnabled = $audioEnabled;
            return this;
        }

        /**
         * An input counts as an audio input when its audio format list has any values, whatever
         * the audio enabled flag says.
         */
        public boolean isAudioInput()
        {
            return !this._audioFormats.getValues().isEmpty();
        }

        public boolean isVideoInput()
        {
            return !this._videoFormats.getValues().isEmpty();
        }

        /**
         * Searches only the audio list, so a video format's id is ignored here and the selection
         * stays as it was.
         */
        public Input selectAudioFormat(String $formatId)
        {
            final Optional<Format> format = this.getAudioFormat($formatId);

            if (!format.isPresent())
            {
                return this;
            }

            _audioFormats.selectElements(format.get());

            return this;
        }

        public Input selectVideoFormat(String $formatId)
        {
            final Optional<Format> format = this.getVideoFormat($formatId);

            if (!format.isPresent())
            {
                return this;
            }

            this._videoFormats.selectElements(format.get());

            return this;
        }


        /**
         * Routes by the format's payload: a Format with audio set goes to the audio list and one
         * with video set to the video list. A Format with neither (type UNKNOWN) is rejected with
         * IllegalArgumentException, so one built with the no-argument constructor needs audio or
         * video first.
         */
        public Input addFormat(Card.Input.Format $format)
        {
            if ($format.getFormatType() == Card.Input.Format.TYPE.AUDIO)
            {
                _audioFormats.add($format);
            }
            else if ($format.getFormatType() == Card.Input.Format.TYPE.VIDEO)
            {
                _videoFormats.add($format);
            }
            else
            {
                throw new IllegalArgumentException("Format with unknown type given to addFormat()");
            }

            return this;
        }

        public ElementList<Card.Input.Format> getAudioFormats()
        {
            return _audioFormats;
        }

        public ElementList<Card.Input.Format> getVideoFormats()
        {
            return _videoFormats;
        }

        public Optional<Format> getAudioFormat(String $formatId)
        {
            return this._audioFormats.getElement($formatId);
        }

        public Optional<Format> getVideoFormat(String $formatId)
        {
            return this._videoFormats.getElement($formatId);
        }

        public Input addRestriction(Restriction $restriction)
        {
            _restrictions.add($restriction);
            return this;
        }

        /**
         * Returns an immutable snapshot: restrictions added later do not appear in a list already
         * returned, and the caller cannot modify it.
         */
        public List<Card.Input.Restriction> getRestrictions()
        {
            return ImmutableList.copyOf(_restrictions);
        }

        @Override
        public StringMimeType to(String $id)
        {
            // Unlike the optional text fields, the type, both enabled flags and the volume are
            // always written, so populate can restore them.
            StringMimeType.Builder builder = (new StringMimeType.Builder())
                .set("@class", NAME)
                .set("id", getID())
                .set("name", getName())
                .set("tags", getTags())
                .set("supportsSimultaneousAccess", _supportsSimultaneousAccess)
                .set("type", _type.name())
                .set("videoEnabled", this._videoEnabled)
                .set("audioEnabled", this._audioEnabled)
                .set("audioVolume", this._audioVolume);

            if (null != _description)
            {
                builder.set("description", getDescription());
            }

            if (null != _address)
            {
                builder.set("address", getAddress());
            }

            if (null != _currentUser)
            {
                builder.set("currentUser", _currentUser.toString());
            }

            builder.set("audioFormats", _audioFormats.to(""));
            builder.set("videoFormats", _videoFormats.to(""));

            builder.set("restrictions", _restrictions);

            return builder.as(StringMimeType.FORMAT_TYPE.JSON);
        }

        @Override
        public boolean populate(StringMimeType $stringVO)
        {
            super.populate($stringVO);

            DataStructure navigator = DataStructure.create($stringVO);

            // Both format lists are rebuilt from scratch, so formats from an earlier populate
            // cannot remain.
            _audioFormats = new ElementList<Format>();
            _audioFormats.populate(navigator.get("audioFormats").to(StringMimeType.FORMAT_TYPE.JSON));

            _videoFormats = new ElementList<Format>();
            _videoFormats.populate(navigator.get("videoFormats").to(StringMimeType.FORMAT_TYPE.JSON));

            _supportsSimultaneousAccess = navigator.get("supportsSimultaneousAccess").or(false).toBoolean().getVal();

            if (navigator.keys().contains("description"))
            {
                _description = navigator.get("description").toString();
            }

            if (navigator.keys().contains("address"))
            {
                _address = navigator.get("address").toString();
            }

            if (navigator.keys().contains("currentUser"))
            {
                _currentUser = navigator.get("currentUser").toString();
            }

            // The volume is overwritten only when the key is present; otherwise the current value
            // stays, which is 0 on a fresh input.
            if (navigator.keys().contains("audioVolume"))
            {
                _audioVolume = navigator.get("audioVolume").toInt().getVal();
            }

            // Missing flags read as true, the same default as the fields.
            _videoEnabled = navigator.get("videoEnabled").or(true).toBoolean().getVal();
            _audioEnabled = navigator.get("audioEnabled").or(true).toBoolean().getVal();

            // The stored name is upper-cased before Enum.valueOf, so "hdmi" gives HDMI. A missing
            // key falls back to OTHER, and a name matching no constant throws
            // IllegalArgumentException.
            _type = Card.Input.TYPE.valueOf(navigator.get("type").or(Card.Input.TYPE.OTHER).toString().toUpperCase());

            // Restrictions are replaced only when the key is present; without it the existing list
            // is kept. Each entry is read through its allowInputs, forbidInputs, selectedType and
            // restrictedType keys.
            if (navigator.keys().contains("restrictions"))
            {
                _restrictions = Lists.newArrayList();
                for (DataStructure object : navigator.get("restrictions").values())
                {
                    List<String> allow = Lists.newArrayList();
                    for (DataStructure entry : object.get("allowInputs").values())
                    {
                        allow.add(entry.toString());
                    }

                    List<String> forbid = Lists.newArrayList();
                    for (DataStructure entry : object.get("forbidInputs").values())
                    {
                        forbid.add(entry.toString());
                    }

                    // The type names go to valueOf without upper-casing, so they must match the
                    // constants exactly, e.g. AUDIO. The forbid list is passed before the allow
                    // list, as the constructor expects.
                    this.addRestriction(new Restriction(
                        Card.Input.Restriction.TYPE.valueOf(object.get("selectedType").toString()),
                        Card.Input.Restriction.TYPE.valueOf(object.get("restrictedType").toString()),
                        forbid,
                        allow)
                    );
                }
            }

            return true;
        }


        //// STATIC CLASSES  //////////////////////////////////////////////////////////////////////////////////////////////
        public static class Format extends Element.Default
        {
            //// CONSTANTS  ///////////////////////////////////////////////////////////////////////////////////////////////
            public static final String NAME = Card.Input.Format.class.getName();


            //// TYPES  ///////////////////////////////////////////////////////////////////////////////////////////////////
            public enum TYPE
            {
                AUDIO,
                VIDEO,
                UNKNOWN
            }


            public enum STATE
            {
                UNTESTED,
                TESTING,
                VERIFIED,
                UNVERIFIED
            }


            //// DATA  ////////////////////////////////////////////////////////////////////////////////////////////////////
            private STATE         _state;
            /**
             * The setters keep at most one of audio and video set, because each one clears the
             * other.
             */
            private AudioFormat   _audio;
            private VideoFrame    _video;
            /**
             * Optional image for the format, written by to only when set.
             */
            private Asset         _preview;
            //// CONSTRUCTORS  ////////////////////////////////////////////////////////////////////////////////////////////
            public Format() { }

            public Format(AudioFormat $format, STATE $state)
            {
                this.setAudio($format);
                this.setState($state);
            }

            public Format(VideoFrame $frame, STATE $state)
            {
                this.setVideo($frame);
                this.setState($state);
            }


            //// PROPERTIES  //////////////////////////////////////////////////////////////////////////////////////////////
            public AudioFormat getAudio()
            {
                return _audio;
            }

            /**
             * Clearing the video payload keeps the format single-kind, so getFormatType and
             * addFormat see only audio.
             */
            public Card.Input.Format setAudio(AudioFormat $audio)
            {
                _audio = $audio;
                _video = null;
                return this;
            }

            public VideoFrame getVideo()
            {
                return _video;
            }

            public Card.Input.Format setVideo(VideoFrame $video)
            {
                _video = $video;
                _audio = null;
                return this;
            }

            public Card.Input.Format.STATE getState()
            {
                return _state;
            }

            public Card.Input.Format setState(Card.Input.Format.STATE $state)
            {
                _state = $state;
                return this;
            }

            /**
             * Audio is checked before video, so if both are set (possible through populate) the
             * format reports AUDIO. With neither set it reports UNKNOWN, which Input.addFormat
             * rejects.
             */
            public Card.Input.Format.TYPE getFormatType()
            {
                if (_audio != null)
                {
                    return Card.Input.Format.TYPE.AUDIO;
                }

                if (_video != null)
                {
                    return Card.Input.Format.TYPE.VIDEO;
                }

                return Card.Input.Format.TYPE.UNKNOWN;
            }

            public Asset getPreview()
            {
                return this._preview;
            }

            public Card.Input.Format setPreview(Asset $preview)
            {
                this._preview = $preview;
                return this;
            }


            //// METHODS  /////////////////////////////////////////////////////////////////////////////////////////////////
            @Override
            public StringMimeType to(String $id)
            {
                // The state is read through name() without a null check, so a Format must have its
                // state set before it is serialized; the payloads and the preview are written only
                // when non-null.
                StringMimeType.Builder builder = (new StringMimeType.Builder())
                    .set("@class", NAME)
                    .set("id", getID())
                    .set("name", getName())
                    .set("tags", getTags())
                    .set("state", _state.name());

                if (_audio != null)
                {
                    builder.set("audio", getAudio().to(""));
                }

                if (_video != null)
                {
                    builder.set("video", getVideo().to(""));
                }

                if (_preview != null)
                {
                    builder.set("preview", getPreview().to(""));
                }

                return builder.as(StringMimeType.FORMAT_TYPE.JSON);
            }

            @Override
            public boolean populate(StringMimeType $stringVO)
            {
                super.populate($stringVO);

                DataStructure navigator = DataStructure.create($stringVO);

                // Each payload is rebuilt only when its key is present and otherwise keeps its
                // current value. With both keys present both fields are set, without the clearing
                // done by the setters.
                if (navigator.keys().contains("audio"))
                {
                    _audio = new AudioFormat();
                    _audio.populate(navigator.get("audio").to(StringMimeType.FORMAT_TYPE.JSON));
                }

                if (navigator.keys().contains("video"))
                {
                    _video = new VideoFrame();
                    _video.populate(navigator.get("video").to(StringMimeType.FORMAT_TYPE.JSON));
                }

                if (navigator.keys().contains("preview"))
                {
                    _preview = new Asset();
                    _preview.populate(navigator.get("preview").to(StringMimeType.FORMAT_TYPE.JSON));
                }

                // Upper-cased before valueOf, so "verified" maps to VERIFIED; a missing key gives
                // UNTESTED.
                _state = Card.Input.Format.STATE.valueOf(navigator.get("state").or(Card.Input.Format.STATE.UNTESTED).toString().toUpperCase());

                return true;
            }
        }


        /**
         * Pairs a selected media type with a restricted media type and two lists of input ids, one
         * allowed and one forbidden.
         */
        public static class Restriction
        {
            public static enum TYPE
            {
                AUDIO, VIDEO, BOTH
            }

            /**
             * These defaults are always overwritten, since the only constructor assigns every
             * field.
             */
            private TYPE               _selected       = TYPE.BOTH;
            private TYPE               _restricts      = TYPE.BOTH;
            private List<String>       _allowInputs    = Collections.EMPTY_LIST;
            private List<String>       _forbidInputs   = Collections.EMPTY_LIST;


            /**
             * Copies both lists into immutable lists, so later changes to the caller's lists do
             * not reach the restriction and the getters return lists that cannot be modified. The
             * forbid list comes before the allow list in the parameters.
             */
            public Restriction(TYPE $selectedType, TYPE $restrictsType, List<String> $forbid, List<String> $allow)
            {
                _selected     = $selectedType;
                _restricts    = $restrictsType;
                _forbidInputs = ImmutableList.copyOf($forbid);
                _allowInputs  = ImmutableList.copyOf($allow);
            }


            public TYPE getSelectedType()
            {
                return _selected;
            }

            public TYPE getRestrictedType()
            {
                return _restricts;
            }

            public List<String> getForbidInputs()
            {
                return _forbidInputs;
            }

            public List<String> getAllowInputs()
            {
                return _allowInputs;
            }
        }
    }
}
