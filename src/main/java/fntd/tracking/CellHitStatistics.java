package fntd.tracking;

import ij.ImagePlus;
import ij.process.StackStatistics;

import java.util.Arrays;
import java.util.Vector;

/**
 * Follows tracks through a labelled nuclei stack and accumulates, for each nucleus label,
 * the traversed path length and the number of crossings.
 */
public class CellHitStatistics {
	
		private final ImagePlus cell_stack;
		private final double[][] tracks;
		private final double[] FNTD_surface,FNTD_cell_surface,voxel_dim;
		public double[][] nuclei_info;
		private final int[] stack_dim;
		private final int stack_max;
		public ImagePlus draw_stack;
				
		public CellHitStatistics(ImagePlus cell_stack,double[][] tracks,double[] voxel_dim,double[] FNTD_surface,double[] FNTD_cell_surface){			
			this.cell_stack=cell_stack;
			this.tracks=tracks;						
			this.stack_dim=new int[]{this.cell_stack.getWidth(),this.cell_stack.getHeight(),this.cell_stack.getNSlices()};				
			this.voxel_dim=voxel_dim;
			this.FNTD_surface=FNTD_surface;
			this.FNTD_cell_surface=FNTD_cell_surface;		
			this.stack_max=(int)new StackStatistics(cell_stack).max;		
			// Indexed directly by label value, so the highest label needs its own row
			nuclei_info=new double[stack_max+1][2];
			for (double[] row : nuclei_info)
				Arrays.fill(row, 0);
		}
				
		public void CalculateHitStatistics(final int channel,final int frame,final boolean Draw){
			int x1,x2,y1,y2,z1,z2;
			int first_value,voxel_value;
			double xF,yF,zF,xE,yE,zE,zC,xC_slope,yC_slope;
			int [] first_pos=new int[3];
			Vector<int[]> voxels;				
			// Creating the draw stack
			if(Draw)
				draw_stack=cell_stack.duplicate();
				// Track through the bottom FNTD surface
				for (final double[] track : tracks) {
						// Track intercept through the FNTD
						zF=(FNTD_surface[1]*track[2]+FNTD_surface[2]*track[3]+FNTD_surface[0])/(1-FNTD_surface[1]*track[0]-FNTD_surface[2]*track[1]);
						xF=track[0]*zF+track[2];
						yF=track[1]*zF+track[3];

						// Calculating the outside cell virtual sphere intercept
						// Cell surface PLaneIntercept
						zC=FNTD_cell_surface[1]*xF+FNTD_cell_surface[2]*yF+FNTD_cell_surface[0];
						xC_slope=track[0]-FNTD_surface[1]+FNTD_cell_surface[1];
						yC_slope=track[1]-FNTD_surface[2]+FNTD_cell_surface[2];
						//Considering the highest Z with no conditions  
						zE=stack_dim[2]*voxel_dim[2];
						xE=xC_slope*(zE-zC)+xF;
						if(xE<0){
							//Adding condition on xE xE=0, zE calculated accordingly
							xE=0;
							zE=(xE-xF)/xC_slope+zC;
						}else{
							if (xE>stack_dim[0]*voxel_dim[0]){
								//Adding condition on xE xE=width, zE calculated accordingly
								xE=stack_dim[0]*voxel_dim[0];
								zE=(xE-xF)/xC_slope+zC;
							}
						}
						yE=yC_slope*(zE-zC)+yF;
						if(yE<0){
							//Adding condition on yE yE=0, zE calculated accordingly
							yE=0;
							zE=(yE-yF)/yC_slope+zC;
						}else{
							if (yE>stack_dim[1]*voxel_dim[1]){
								//Adding condition on yE yE=height, zE calculated accordingly
								yE=stack_dim[1]*voxel_dim[1];
								zE=(yE-yF)/yC_slope+zC;
							}
						}
						//Converting to voxel coordinates
						x1=(int) (xF/voxel_dim[0]);
						y1=(int) (yF/voxel_dim[1]);
						z1=(int) (zF/voxel_dim[2]);
						x2=(int) (xE/voxel_dim[0]);
						y2=(int) (yE/voxel_dim[1]);
						z2=(int) (zE/voxel_dim[2]);

						voxels=Bresenham3D(x1,y1,z1,x2,y2,z2);
						// Looping through voxels
						first_pos=new int[3];
						first_value=0;
						for(final int[] voxel : voxels){
							cell_stack.setPosition(channel, voxel[2]+1, frame);
							voxel_value=cell_stack.getPixel(voxel[0], voxel[1])[0];
							// a nucleus's segment ends where the label changes or the track ends
							if(first_value!=voxel_value || voxel==voxels.lastElement()){			
								if(first_value>0){
									// This is a simple not physical implementation
									nuclei_info[first_value][0]+=Math.sqrt(Math.pow(this.voxel_dim[0]*(voxel[0]-first_pos[0]), 2)
											+Math.pow(this.voxel_dim[1]*(voxel[1]-first_pos[1]), 2)
											+Math.pow(this.voxel_dim[2]*(voxel[2]-first_pos[2]), 2));
									nuclei_info[first_value][1]+=1.D;
								}
								first_pos=voxel;
								first_value=voxel_value;
							}
							if(Draw){
								draw_stack.setPosition(channel, voxel[2]+1, frame);
								draw_stack.getProcessor().putPixel(voxel[0], voxel[1], stack_max);
							}
						}
				}					
		}
		
		public static ImagePlus getDrawedStack(final CellHitStatistics CHS){
			return CHS.draw_stack;			
		}
		
		public static double[][] getNucleiStatistics(final CellHitStatistics CHS){
			return CHS.nuclei_info;			
		}
		
		// Bresenham 3D algorithm
		// Returns a list of the voxels met by a line between two points
		private Vector<int[]> Bresenham3D(final int x1,final int y1,final int z1,final int x2,final int y2,final int z2){
			int i,dx,dy,dz;
			int l,m,n,x_inc,y_inc,z_inc,err_1,err_2,dx2,dy2,dz2;
			int[] pixel=new int[3];
			Vector<int[]> voxels=new Vector<int[]>();
			pixel[0] = x1;
			pixel[1] = y1;
			pixel[2] = z1;
			dx = x2 - x1;
			dy = y2 - y1;
			dz = z2 - z1;
			x_inc = (dx < 0) ? -1 : 1;
			l = Math.abs(dx);
			y_inc = (dy < 0) ? -1 : 1;
			m = Math.abs(dy);
			z_inc = (dz < 0) ? -1 : 1;
			n = Math.abs(dz);
			dx2 = l << 1;
			dy2 = m << 1;
			dz2 = n << 1;

			if ((l >= m) && (l >= n)) {
				err_1 = dy2 - l;
				err_2 = dz2 - l;
				for (i = 0; i < l; i++) {
					voxels.add(pixel.clone());
					if (err_1 > 0) {
						pixel[1] += y_inc;
						err_1 -= dx2;
					}
					if (err_2 > 0) {
						pixel[2] += z_inc;
						err_2 -= dx2;
					}
					err_1 += dy2;
					err_2 += dz2;
					pixel[0] += x_inc;
				}
			} else if ((m >= l) && (m >= n)) {
				err_1 = dx2 - m;
				err_2 = dz2 - m;
				for (i = 0; i < m; i++) {
					voxels.add(pixel.clone());
					if (err_1 > 0) {
						pixel[0] += x_inc;
						err_1 -= dy2;
					}
					if (err_2 > 0) {
						pixel[2] += z_inc;
						err_2 -= dy2;
					}
					err_1 += dx2;
					err_2 += dz2;
					pixel[1] += y_inc;
				}
			} else {
				err_1 = dy2 - n;
				err_2 = dx2 - n;
				for (i = 0; i < n; i++) {
					voxels.add(pixel.clone());
					if (err_1 > 0) {
						pixel[1] += y_inc;
						err_1 -= dz2;
					}
					if (err_2 > 0) {
						pixel[0] += x_inc;
						err_2 -= dz2;
					}
					err_1 += dy2;
					err_2 += dx2;
					pixel[2] += z_inc;
				}
			}
			voxels.add(pixel.clone());
			return voxels;
		}		
}
