/**
 * Holds one falling target's state: its top-left position and side length, which the timer shrinks
 * each tick, plus a fixed speed and whether it is a real square or a decoy. Only position and size
 * change after construction.
 */
class Square {

	private double sx, sy;
	private double mx, my;			// 未使用
	private double size;
	private final double speed;
	private final boolean isSquare;


	public Square(double sx, double sy, double size, double speed, boolean isSquare) {
		this.sx = sx;
		this.sy = sy;
		this.size = size;
		this.speed = speed;
		this.isSquare = isSquare;
	}

	public double getX() {
		return sx;
	}
	public double getY() {
		return sy;
	}
	public void setX(double sx) {
		this.sx = sx;
	}
	public void setY(double sy) {
		this.sy = sy;
	}
	public double getSize() {
		return size;
	}
	public void setSize(double size) {
		this.size = size;
	}
	public double getSpeed() {
		return speed;
	}
	public boolean isSquare() {
		return isSquare;
	}

	public void setMX(double mx) {
		this.mx = mx;
	}
	public void setMY(double my) {
		this.my = my;
	}			// 未使用
}
