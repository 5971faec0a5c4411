package com.heinrichreimersoftware.materialintro.slide;

/** Small working replacement for heinrichreimersoftware's material-intro: one slide of the intro, from resource ids. */
public class SimpleSlide {

    public final int title, description, image, background, backgroundDark;

    SimpleSlide(Builder builder) {
        title = builder.title;
        description = builder.description;
        image = builder.image;
        background = builder.background;
        backgroundDark = builder.backgroundDark;
    }

    public static class Builder {
        private int title, description, image, background, backgroundDark;

        public Builder title(int title) {
            this.title = title;
            return this;
        }

        public Builder description(int description) {
            this.description = description;
            return this;
        }

        public Builder image(int image) {
            this.image = image;
            return this;
        }

        public Builder background(int background) {
            this.background = background;
            return this;
        }

        public Builder backgroundDark(int backgroundDark) {
            this.backgroundDark = backgroundDark;
            return this;
        }

        /**
         * Builds even with no background set; the library's builder throws then.
         */
        public SimpleSlide build() {
            return new SimpleSlide(this);
        }
    }
}
