import javax.microedition.lcdui.Graphics;

/**
 * 스프라이트(Sprite) 시트를 이용하여 프레임 애니메이션을 재생하는 컴포넌트 클래스.
 * 단일 프레임 재생과 여러 프레임을 격자로 그리는 모드를 지원함.
 */
public final class FrameAnimation extends GameObject {
	private static final byte[] SINGLE_FRAME = new byte[] { 0 };
	/** 재생할 프레임 데이터의 리스트 */
	public byte[] frames = null;
	/** 틱 누적값, 또는 최상위 비트가 켜져 있으면 격자 설정 (가로 개수, 세로 개수) */
	private int frameBits = 0;
	/** 현재 재생 중인 프레임의 인덱스 (0: 애니메이션 비재생) */
	public byte frameIndex = 0;
	/** 스프라이트 렌더링 시 적용할 좌우/상하 반전 모드 */
	public byte mirror = 0;
	/** 애니메이션을 구성하는 스프라이트 이미지 시트 */
	public Sprite sheet = null;
	/** 다음 프레임으로 넘어가기 위한 틱 간격 */
	public int frameTicks = 0;

	public FrameAnimation() {
	}

	public FrameAnimation(Sprite sheet) {
		this.setSheet(sheet);
	}

	/**
	 * 렌더링에 사용할 스프라이트 이미지 시트를 설정합니다.
	 *
	 * @param sheet 설정할 스프라이트 객체
	 */
	public final void setSheet(Sprite sheet) {
		this.sheet = sheet;
		this.frameBits = 0;
		this.frames = null;
		this.frameIndex = 1;
	}

	public final void resetFlags() {
		super.resetFlags();
		this.frameBits = 0;
		this.frameIndex = 1;
		this.frames = null;
		this.frameTicks = 0;
		this.setFlag(128, true);
	}

	/**
	 * 매 틱마다 호출되어 애니메이션 프레임 인덱스를 계산하고 상태를 업데이트합니다.
	 */
	public final void update() {
		// frameIndex is stored 1-based, with the sign giving the direction. 0 stops playback, and
		// so does frameTicks 0.
		if (this.frameTicks != 0 && this.frameIndex != 0) {
			this.frameBits += 256;
			// Ticks add up in steps of 256, so frameTicks 512 moves one frame every two updates.
			int step = this.frameBits / this.frameTicks;
			if (step != 0) {
				int count = this.frames == null ? this.sheet.frameCount : this.frames.length;
				int pos = (this.frameIndex < 0 ? -this.frameIndex : this.frameIndex) - 1 + step;

				if (step > 0) {
					if (pos >= count) {
						if (this.hasAllFlags(128)) {
							// With flag 128 the animation loops; without it, it stops on the last
							// frame. Either way flag 64 marks that the end was reached.
							pos = pos % count;
						} else {
							pos = count - 1;
						}

						this.setFlag(64, true);
					}
				} else if (pos < 0) {
					if (this.hasAllFlags(128)) {
						pos = count + pos % count;
					} else {
						pos = 0;
					}

					this.setFlag(64, true);
				}

				this.frameBits = 0;
				// Converted back to 1-based and given the original sign again.
				++pos;
				this.frameIndex = (byte) (this.frameIndex < 0 ? -pos : pos);
			}
		}
	}

	/**
	 * 현재 재생 중인 애니메이션 프레임의 실제 스프라이트 인덱스를 반환합니다.
	 * 반전 설정이 되어있을 경우 음수로 관리되므로 이를 고려하여 인덱스를 추출합니다.
	 *
	 * @return 렌더링할 스프라이트의 인덱스
	 */
	public final int currentFrame() {
		int frame;
		if (this.frames == null) {
			frame = this.frameIndex;
		} else if (this.frameIndex < 0) {
			// A negative frameIndex returns the negated entry from the list, keeping the mirror
			// information with it.
			frame = -this.frames[-this.frameIndex - 1];
		} else {
			frame = this.frames[this.frameIndex - 1];
		}

		return frame;
	}

	/**
	 * 현재 설정된 애니메이션을 화면에 렌더링합니다.
	 * 격자 모드이면 모든 프레임을 줄 단위로 그리고, 아니면 현재 프레임만 그립니다.
	 *
	 * @param graphics 화면 그래픽 객체
	 * @param x 렌더링 시작 X 좌표
	 * @param y 렌더링 시작 Y 좌표
	 */
	public final void renderAt(Graphics graphics, int x, int y) {
		int drawX;
		// The top bit of frameBits marks grid mode; in that mode the low byte holds the column
		// count and the next byte the row count.
		if ((this.frameBits & Integer.MIN_VALUE) != 0) {
			drawX = x;
			int columns = this.frameBits & 255;
			int column = 0;

			for (int index = 0; index < this.frames.length; ++index) {

				this.sheet.drawFrame(graphics, drawX, y, this.frames[index], 0);
				drawX += this.sheet.frameSize[2];
				if (++column == columns) {
					column = 0;
					drawX = x;
					y += this.sheet.frameSize[3];
				}
			}

		} else {
			if (GameView.hitTest(x, y, this.sheet.frameSize)) {

				this.sheet.drawFrame(graphics, x, y, this.currentFrame(), this.mirror);
			}

		}
	}

	/**
	 * 애니메이션 컴포넌트의 전체 높이를 계산하여 반환합니다.
	 *
	 * @return 애니메이션의 세로 크기
	 */
	public final int getHeight() {
		int height;
		if ((this.frameBits & Integer.MIN_VALUE) != 0) {
			height = this.sheet.frameSize[3] * (this.frameBits >>> 8 & 255);
		} else {
			height = this.sheet.frameSize[3];
		}

		return height;
	}

	/**
	 * 애니메이션 컴포넌트의 전체 너비를 계산하여 반환합니다.
	 *
	 * @return 애니메이션의 가로 크기
	 */
	public final int getWidth() {
		int width;
		if ((this.frameBits & Integer.MIN_VALUE) != 0) {
			width = this.sheet.frameSize[2] * (this.frameBits & 255);
		} else {
			width = this.sheet.frameSize[2];
		}

		return width;
	}

	/**
	 * 프레임 목록과 한 줄당 개수를 지정하여 격자 형태로 그리도록 설정합니다.
	 *
	 * @param frames 그릴 프레임 목록
	 * @param columns 한 줄에 그릴 프레임 수
	 */
	public final void setFrames(byte[] frames, int columns) {
		this.setFlag(256, true);
		// The number of rows is rounded up: 7 frames in 3 columns gives (7+2)/3 = 3 rows.
		this.frameBits = Integer.MIN_VALUE | columns | (frames.length + columns - 1) / columns << 8;
		this.frames = frames;
	}
}
