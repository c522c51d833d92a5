package ru.lordera.math;

import java.util.ArrayList;

public class pirson {
    public static final double PIRSON_BORDER=0.5;
    static boolean first=true;

    /**
     * It returns the tabulated p-value nearest to the statistic, or 0 when the index falls past
     * the p table.
     */
    public static double calcUnevenness(ArrayList<Double> td){
        //возвращается p-значение по таблице хи-квадрат (-1, если интервалов мало)
        //получено значение сравнения с таблицей
        //p_i оценивается как частости
        double minAz=100;
        double maxAz=-100;
        double mx=0;	//математическое ожидание
        //разбор массива

        ArrayList<Double> aZlist=td;
        Double[] td_arr = new Double[td.size()];
        td.toArray(td_arr);

        // aZlist is the caller's own list. It is copied before clearing and then refilled in the
        // same order, so its contents end unchanged.
        aZlist.clear();
        for(Double pd:td_arr){
            if (pd>maxAz) maxAz=pd;
            if (pd<minAz) minAz=pd;
            aZlist.add(pd);	//нужно для последующего разбора в массиве
            mx+=pd; //для нахождения мат. ожидания
        }
        mx/=aZlist.size();

        //algorithm
        double intstep=(maxAz-minAz)/5.0;	//шаг интегрирования
        Double aZint;	//переменная для интегрирования
        double mi;
        // Five equal bins normally give ceil(5)+1 = 6 slots. If all values are equal, 0/0 is NaN,
        // the cast gives 0, the length is 1 and the method returns -1.
        double p_i[]=new double[(int)Math.ceil((maxAz-minAz)/intstep)+1];
        if(p_i.length<4) return -1;
        
        int i=0;
        double dx=0;
        for (aZint=minAz;aZint<=maxAz;aZint+=intstep){
            mi=0;
            for(Double aZ:aZlist) mi+=(aZ>=aZint && aZ<aZint+intstep ? 1:0);
            p_i[i++]=mi/aZlist.size();
            dx+=sqr(aZint+intstep/2-mx)*p_i[i-1];
        }
        double sigma = Math.sqrt(dx);
        
        int aZlistSize=aZlist.size();
        Double[] aZlist_arr = new Double[aZlistSize];
        aZlist.toArray(aZlist_arr);

        int delta_grate=0,delta_less=0;
        for(double aZlistElement:aZlist_arr){
            if (aZlistElement<mx-sigma)delta_less++;
            if (aZlistElement>mx+sigma)delta_grate++;
        }

        //nu присваиваем следующим переменным
        double m1=0,m2=0,m3=0,m4=0;
        for(double aZlistElement:aZlist_arr){	//по всей переменной списка
            m1+=aZlistElement-mx;
            m2+=Math.pow(aZlistElement-mx, 2);
            m3+=Math.pow(aZlistElement-mx, 3);
            m4+=Math.pow(aZlistElement-mx, 4);
        }

        m1=m1/aZlistSize;
        m2=m2/aZlistSize;
        m3=m3/aZlistSize;
        m4=m4/aZlistSize;
        double newAsymmetry1=Math.sqrt(Math.pow(m3,2)/Math.pow(m4, 3));
        double newExcess=m4/Math.pow(m2, 2)-3;
        double summav=delta_grate+delta_less;	//кол-во значений за пределами mx±sigma

        //Table
        int j=0;
        double U=0;
        for (aZint=minAz;aZint<=maxAz;aZint+=intstep)	//re-LOOP (интегрируем по-новой)
        {
        	// using Gaussian distribution
        	double px_i=	//px_i - теоретическая вероятность попадания в интервал
        		NormalDistribution.getDistr((aZint+intstep-mx)/sigma)-
        		NormalDistribution.getDistr((aZint-mx)/sigma);
            if (px_i==0) { j++; continue; }	//деления на 0 быть не может!
            U+=sqr(p_i[j++]-px_i)/px_i;
        }
        // The sum is scaled by the number of bins, not by the number of samples.
        U=U*p_i.length;
        // The degrees of freedom are the bin count minus 3, so 6 bins read table row 2.
        int r=p_i.length-3;
        double[] chiSquare = ChiSquareVsPValue.table[r-1];

            int nMin=0,nMax=chiSquare.length-1;	//минимум и максимум
            // nMin ends on the largest entry not above U and nMax on the smallest entry not below
            // it.
            for(int ich=0;ich<chiSquare.length;ich++){
            	double chi=chiSquare[ich];
            	if(chi<=U && chi>chiSquare[nMin]) nMin=ich;
            	if(chi>=U && chi<chiSquare[nMax]) nMax=ich;
            }
            int nIch;
            if(chiSquare[nMin]==U) nIch=nMin;	//если нашли на границе
            else if(chiSquare[nMax]==U) nIch=nMax;	//если нашли на границе
            else{	//а если нашли в промежутке, то ищем ближнего соседа
            	// On an equal distance the upper neighbour is taken.
            	if(U-chiSquare[nMin]<chiSquare[nMax]-U) nIch=nMin;
            	else nIch=nMax;
            }
            return nIch<ChiSquareVsPValue.p.length?ChiSquareVsPValue.p[nIch]:0;
	}	//calculate xi-squre
    static public Double sqr(double x){return x*x;}
}
